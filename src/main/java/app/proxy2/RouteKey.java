/*
 * Identifies one preferred route by host, protocol and port, with equality and hashing over all
 * three.
 */
package app.proxy2;

import java.util.Objects;

/**
 * Key of the preferred-route map: one upstream host, protocol and port.
 */
public final class RouteKey {
    public final String host;
    public final Protocol protocol;
    public final int port;

    public RouteKey(String host, Protocol protocol, int port) {
        this.host = host;
        this.protocol = protocol;
        this.port = port;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RouteKey)) {
            return false;
        }
        RouteKey that = (RouteKey) other;
        // Host comparison is case-sensitive, so "Example.org" and "example.org" on the same
        // protocol and port are different keys.
        return Objects.equals(host, that.host) && protocol == that.protocol && port == that.port;
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, protocol, port);
    }
}
