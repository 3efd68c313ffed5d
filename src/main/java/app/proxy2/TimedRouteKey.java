/*
 * An immutable value key made from an upstream host, protocol, port and one candidate IP. equals
 * and hashCode both cover all four fields, so two keys built from the same values address the same
 * map entry.
 */
package app.proxy2;

import java.util.Objects;

/**
 * Key of the protected-route cooldown map: one candidate IP of an upstream host, protocol and port.
 */
public final class TimedRouteKey {
    public final String host;
    public final Protocol protocol;
    public final int port;
    public final String ip;

    public TimedRouteKey(String host, Protocol protocol, int port, String ip) {
        this.host = host;
        this.protocol = protocol;
        this.port = port;
        this.ip = ip;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TimedRouteKey)) {
            return false;
        }
        TimedRouteKey that = (TimedRouteKey) other;
        // Protocol is compared by reference, and host and ip may be null, because Objects.equals
        // and Objects.hash accept null.
        return Objects.equals(host, that.host) && protocol == that.protocol && port == that.port
                && Objects.equals(ip, that.ip);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, protocol, port, ip);
    }
}
