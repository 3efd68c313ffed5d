/*
 * Immutable value describing one parsed TCP segment: both ports, the sequence and acknowledgement
 * numbers, the flag bits, the window, the header length and the payload's offset and length.
 * equals, hashCode and toString all walk the same nine fields in declaration order, so equal
 * segments always hash and print alike. Nothing here reads packet bytes; the values are stored
 * exactly as given.
 */
package app.proxy2;

public final class ParsedTcpSegment {
    public final int sourcePort;
    public final int destinationPort;
    /**
     * Sequence and acknowledgement numbers are 32-bit unsigned in TCP. A long holds every such
     * value without turning negative, which an int would not do for values above 2147483647.
     */
    public final long sequenceNumber;
    public final long acknowledgementNumber;
    public final int flags;
    public final int windowSize;
    /**
     * headerLength, payloadOffset and payloadLength hold whatever the constructor received. No
     * relation between them, or to any buffer size, is enforced here.
     */
    public final int headerLength;
    public final int payloadOffset;
    public final int payloadLength;

    /**
     * Parameters follow the field order one to one.
     */
    public ParsedTcpSegment(int sourcePort, int destinationPort, long sequenceNumber, long acknowledgementNumber, int flags, int windowSize, int headerLength, int payloadOffset, int payloadLength) {
        this.sourcePort = sourcePort;
        this.destinationPort = destinationPort;
        this.sequenceNumber = sequenceNumber;
        this.acknowledgementNumber = acknowledgementNumber;
        this.flags = flags;
        this.windowSize = windowSize;
        this.headerLength = headerLength;
        this.payloadOffset = payloadOffset;
        this.payloadLength = payloadLength;
    }

    /**
     * A segment equals another only when all nine fields match. Any other type, including null,
     * gives false.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ParsedTcpSegment)) {
            return false;
        }
        ParsedTcpSegment that = (ParsedTcpSegment) other;
        if (this.sourcePort != that.sourcePort) {
            return false;
        }
        if (this.destinationPort != that.destinationPort) {
            return false;
        }
        if (this.sequenceNumber != that.sequenceNumber) {
            return false;
        }
        if (this.acknowledgementNumber != that.acknowledgementNumber) {
            return false;
        }
        if (this.flags != that.flags) {
            return false;
        }
        if (this.windowSize != that.windowSize) {
            return false;
        }
        if (this.headerLength != that.headerLength) {
            return false;
        }
        if (this.payloadOffset != that.payloadOffset) {
            return false;
        }
        return this.payloadLength == that.payloadLength;
    }

    /**
     * Uses the same 31-based folding as the other parsed types. The two long fields go through
     * Long.hashCode, which XORs their upper and lower 32 bits, and are added and multiplied
     * inline. For example, sequenceNumber 1 contributes 1 before the multiply.
     */
    @Override
    public final int hashCode() {
        int hash = Integer.hashCode(this.sourcePort) * 31;
        int destinationHash = util.HashUtil.mixInt(this.destinationPort, hash, 31);
        int sequenceHash = (Long.hashCode(this.sequenceNumber) + destinationHash) * 31;
        int acknowledgementHash = (Long.hashCode(this.acknowledgementNumber) + sequenceHash) * 31;
        int flagsHash = util.HashUtil.mixInt(this.flags, acknowledgementHash, 31);
        int windowHash = util.HashUtil.mixInt(this.windowSize, flagsHash, 31);
        int headerHash = util.HashUtil.mixInt(this.headerLength, windowHash, 31);
        int payloadOffsetHash = util.HashUtil.mixInt(this.payloadOffset, headerHash, 31);
        return Integer.hashCode(this.payloadLength) + payloadOffsetHash;
    }

    /**
     * The longs are appended to the builder directly. The int fields go through HashUtil helpers
     * two at a time, each with the label for the next field.
     */
    @Override
    public final String toString() {
        StringBuilder builder = util.HashUtil.startWithPair(this.sourcePort, this.destinationPort, "ParsedTcpSegment(sourcePort=", ", destinationPort=", ", sequenceNumber=");
        builder.append(this.sequenceNumber);
        builder.append(", acknowledgementNumber=");
        builder.append(this.acknowledgementNumber);
        builder.append(", flags=");
        util.HashUtil.appendPair(builder, this.flags, ", windowSize=", this.windowSize, ", headerLength=");
        util.HashUtil.appendPair(builder, this.headerLength, ", payloadOffset=", this.payloadOffset, ", payloadLength=");
        return util.HashUtil.finish(builder, this.payloadLength, ")");
    }
}
