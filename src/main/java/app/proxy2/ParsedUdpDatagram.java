/*
 * Immutable value for a parsed UDP datagram: both ports, the length field, and where the payload
 * starts and how many bytes it spans. equals, hashCode and toString all use these five ints in
 * declaration order.
 */
package app.proxy2;

public final class ParsedUdpDatagram {
    public final int sourcePort;
    public final int destinationPort;
    /**
     * Stored exactly as passed. The constructor does not relate it to payloadOffset or
     * payloadLength.
     */
    public final int length;
    public final int payloadOffset;
    public final int payloadLength;

    public ParsedUdpDatagram(int sourcePort, int destinationPort, int length, int payloadOffset, int payloadLength) {
        this.sourcePort = sourcePort;
        this.destinationPort = destinationPort;
        this.length = length;
        this.payloadOffset = payloadOffset;
        this.payloadLength = payloadLength;
    }

    /**
     * Two datagrams are equal only when all five ints match. Any other type, including null, gives
     * false.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ParsedUdpDatagram)) {
            return false;
        }
        ParsedUdpDatagram that = (ParsedUdpDatagram) other;
        if (this.sourcePort != that.sourcePort) {
            return false;
        }
        if (this.destinationPort != that.destinationPort) {
            return false;
        }
        if (this.length != that.length) {
            return false;
        }
        if (this.payloadOffset != that.payloadOffset) {
            return false;
        }
        return this.payloadLength == that.payloadLength;
    }

    /**
     * Starts from sourcePort times 31 and folds in the next three fields through HashUtil. It ends
     * by adding payloadLength's hash with no final multiply.
     */
    @Override
    public final int hashCode() {
        int hash = Integer.hashCode(this.sourcePort) * 31;
        int destinationHash = util.HashUtil.mixInt(this.destinationPort, hash, 31);
        int lengthHash = util.HashUtil.mixInt(this.length, destinationHash, 31);
        int payloadOffsetHash = util.HashUtil.mixInt(this.payloadOffset, lengthHash, 31);
        return Integer.hashCode(this.payloadLength) + payloadOffsetHash;
    }

    @Override
    public final String toString() {
        // Both ports go in through one helper call. The remaining fields go in pairs, each
        // followed by the label of the next field.
        StringBuilder builder = util.HashUtil.startWithPair(this.sourcePort, this.destinationPort, "ParsedUdpDatagram(sourcePort=", ", destinationPort=", ", length=");
        util.HashUtil.appendPair(builder, this.length, ", payloadOffset=", this.payloadOffset, ", payloadLength=");
        return util.HashUtil.finish(builder, this.payloadLength, ")");
    }
}
