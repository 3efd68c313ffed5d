/*
 * Target of a proxy connect request: host, port and an optional protocol string, compared, hashed
 * and printed as one value.
 */
package app.proxy2;

import kotlin.jvm.internal.Intrinsics;
import util.HashUtil;

public final class ProxyConnectRequest {

    public final String host;

    public final int port;

    public final String protocol;

    /**
     * The host must be non-null. The port is stored as given, and the protocol may be null, in
     * which case equals matches it only against another null and it hashes to 0.
     */
    public ProxyConnectRequest(String host, int port, String protocol) {
        Intrinsics.checkNotNullParameter(host, "host");
        this.host = host;
        this.port = port;
        this.protocol = protocol;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ProxyConnectRequest)) {
            return false;
        }
        ProxyConnectRequest that = (ProxyConnectRequest) obj;
        if (!Intrinsics.areEqual(this.host, that.host) || this.port != that.port || !Intrinsics.areEqual(this.protocol, that.protocol)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = this.host.hashCode();
        return (this.protocol == null ? 0 : this.protocol.hashCode()) + HashUtil.hashInt(this.port, result * 31, 31);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ProxyConnectRequest(host=");
        sb.append(this.host);
        sb.append(", port=");
        sb.append(this.port);
        sb.append(", protocol=");
        return HashUtil.finish(sb, this.protocol, ")");
    }
}
