/*
 * Immutable UDP datagram addressed to a host and port, carrying a raw byte payload.
 */
package app.proxy2;

import kotlin.jvm.internal.Intrinsics;
import java.util.Arrays;
import util.HashUtil;

public final class ProxyUdpDatagram {
    public final String host;
    public final int port;
    public final byte[] payload;

    public ProxyUdpDatagram(String host, int port, byte[] payload) {
        Intrinsics.checkNotNullParameter(host, "host");
        this.host = host;
        this.port = port;
        // The array is stored as passed, so later writes to it by the caller show through this
        // object.
        this.payload = payload;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ProxyUdpDatagram)) {
            return false;
        }
        ProxyUdpDatagram proxyUdpDatagram = (ProxyUdpDatagram) other;
        // Payloads count as equal only when both fields hold the same array object; hashCode reads
        // the bytes, which stays consistent with that.
        return Intrinsics.areEqual(this.host, proxyUdpDatagram.host) && this.port == proxyUdpDatagram.port && Intrinsics.areEqual(this.payload, proxyUdpDatagram.payload);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.payload) + HashUtil.hashInt(this.port, this.host.hashCode() * 31, 31);
    }

    @Override
    public String toString() {
        // The payload is printed as its byte values, so a payload of bytes 1 and 2 appears as [1,
        // 2].
        String arrays = Arrays.toString(this.payload);
        StringBuilder sb = new StringBuilder("ProxyUdpDatagram(host=");
        sb.append(this.host);
        sb.append(", port=");
        sb.append(this.port);
        sb.append(", payload=");
        return HashUtil.finish(sb, arrays, ")");
    }
}
