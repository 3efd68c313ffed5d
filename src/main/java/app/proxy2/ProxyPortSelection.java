/*
 * Immutable result of port picking: the chosen HTTP and SOCKS ports, and whether they came from
 * the random fallback rather than from the request.
 */
package app.proxy2;

public final class ProxyPortSelection {
    public final int httpPort;
    public final boolean randomFallbackUsed;
    public final int socksPort;

    public ProxyPortSelection(int httpPort, int socksPort, boolean randomFallbackUsed) {
        this.httpPort = httpPort;
        this.socksPort = socksPort;
        this.randomFallbackUsed = randomFallbackUsed;
    }

    public final boolean isRandomFallbackUsed() {
        return this.randomFallbackUsed;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ProxyPortSelection)) {
            return false;
        }
        ProxyPortSelection proxyPortSelection = (ProxyPortSelection) obj;
        return this.httpPort == proxyPortSelection.httpPort && this.socksPort == proxyPortSelection.socksPort && this.randomFallbackUsed == proxyPortSelection.randomFallbackUsed;
    }

    public int hashCode() {
        // The hash adds a constant false term between the ports and the flag, mirroring the fixed
        // sequentialFallbackUsed=false text in toString; equals compares only the three stored
        // fields.
        return (((((Integer.hashCode(this.httpPort) * 31) + Integer.hashCode(this.socksPort)) * 31) + Boolean.hashCode(false)) * 31) + Boolean.hashCode(this.randomFallbackUsed);
    }

    public String toString() {
        return "ProxyPortSelection(httpPort=" + this.httpPort + ", socksPort=" + this.socksPort + ", sequentialFallbackUsed=false, randomFallbackUsed=" + this.randomFallbackUsed + ")";
    }
}
