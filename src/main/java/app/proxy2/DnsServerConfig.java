/*
 * Immutable pair of a DNS server's host string and its protocol, with equality, hashing and text
 * form built from both fields; withHost copies a server under a new host and keeps its protocol.
 */
package app.proxy2;

import kotlin.jvm.internal.Intrinsics;

public final class DnsServerConfig {
    public final String host;
    public final Protocol protocol;

    public DnsServerConfig(String host, Protocol protocol) {
        this.host = host;
        this.protocol = protocol;
    }

    /**
     * The protocol is read from the given server first, and a null host throws before any copy is
     * built; the original server is left as it was.
     */
    public static DnsServerConfig withHost(DnsServerConfig server, String host) {
        Protocol protocol = server.protocol;
        Intrinsics.checkNotNullParameter(host, "host");
        return new DnsServerConfig(host, protocol);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DnsServerConfig)) {
            return false;
        }
        DnsServerConfig that = (DnsServerConfig) other;
        if (!Intrinsics.areEqual(this.host, that.host)) {
            return false;
        }
        return this.protocol == that.protocol;
    }

    @Override
    public int hashCode() {
        return this.protocol.hashCode() + (this.host.hashCode() * 31);
    }

    @Override
    public String toString() {
        return "DnsServerConfig(host=" + this.host + ", protocol=" + this.protocol + ")";
    }
}
