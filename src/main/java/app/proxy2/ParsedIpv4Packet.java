/*
 * Immutable value holding the two addresses, the protocol number and the two length fields read
 * from an IPv4 header, with field-by-field equality, hashing and a text form for logs.
 */
package app.proxy2;

public final class ParsedIpv4Packet {
    public final String sourceIp;
    public final String destinationIp;
    public final int protocol;
    public final int headerLength;
    public final int totalLength;

    /**
     * The arguments come in a different order from the fields: destinationIp is last, and the
     * third argument, named payloadOffset, is stored as headerLength. Callers must pass them in
     * exactly this order.
     */
    public ParsedIpv4Packet(String sourceIp, int protocol, int payloadOffset, int totalLength, String destinationIp) {
        this.sourceIp = sourceIp;
        this.destinationIp = destinationIp;
        this.protocol = protocol;
        this.headerLength = payloadOffset;
        this.totalLength = totalLength;
    }

    /**
     * Two packets are equal only when all five fields match. Intrinsics.areEqual treats two null
     * address strings as equal.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ParsedIpv4Packet)) {
            return false;
        }
        ParsedIpv4Packet that = (ParsedIpv4Packet) other;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.sourceIp, that.sourceIp)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.destinationIp, that.destinationIp)) {
            return false;
        }
        if (this.protocol != that.protocol) {
            return false;
        }
        if (this.headerLength != that.headerLength) {
            return false;
        }
        return this.totalLength == that.totalLength;
    }

    @Override
    public final int hashCode() {
        // Starts from sourceIp and folds in the other four fields in declaration order through
        // HashUtil helpers, passing the running value and 31 each time. sourceIp.hashCode() is
        // called directly, so this needs a non-null sourceIp.
        int hash = this.sourceIp.hashCode() * 31;
        int destinationHash = util.HashUtil.mixString(this.destinationIp, hash, 31);
        int protocolHash = util.HashUtil.mixInt(this.protocol, destinationHash, 31);
        int payloadOffsetHash = util.HashUtil.mixInt(this.headerLength, protocolHash, 31);
        return Integer.hashCode(this.totalLength) + payloadOffsetHash;
    }

    @Override
    public final String toString() {
        // The text lists headerLength under the label payloadOffset, the same name the constructor
        // uses for that argument.
        StringBuilder builder = util.HashUtil.startWith("ParsedIpv4Packet(sourceIp=", this.sourceIp, ", destinationIp=", this.destinationIp, ", protocol=");
        util.HashUtil.appendPair(builder, this.protocol, ", payloadOffset=", this.headerLength, ", totalLength=");
        return util.HashUtil.finish(builder, this.totalLength, ")");
    }
}
