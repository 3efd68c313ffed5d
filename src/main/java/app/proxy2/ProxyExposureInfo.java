package app.proxy2;

import A0.j_2;
import k1.g_2;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Describes where the proxy listens: bind and display addresses, both ports, and whether LAN
 * access was requested and whether it is actually active.
 */
public final class ProxyExposureInfo {
    public final boolean active;
    public final String bindAddress;
    public final String displayAddress;
    public final int httpPort;
    public final int socksPort;
    public final boolean lanRequested;
    public final boolean lanActive;
    public final String warning;

    public ProxyExposureInfo(boolean active, String bindAddress, String displayAddress, int httpPort, int socksPort, boolean lanRequested, boolean lanActive) {
        this(active, bindAddress, displayAddress, httpPort, socksPort, lanRequested, lanActive, null);
    }

    public ProxyExposureInfo(boolean active, String bindAddress, String displayAddress, int httpPort, int socksPort, boolean lanRequested, boolean lanActive, String warning) {
        this.active = active;
        this.bindAddress = bindAddress;
        this.displayAddress = displayAddress;
        this.httpPort = httpPort;
        this.socksPort = socksPort;
        this.lanRequested = lanRequested;
        this.lanActive = lanActive;
        this.warning = warning;
    }

    /**
     * Copies every field except the two ports, which are replaced. The warning carries over
     * unchanged.
     */
    public static ProxyExposureInfo withPorts(ProxyExposureInfo info, int httpPort, int socksPort) {
        boolean active = info.active;
        String bindAddress = info.bindAddress;
        String displayAddress = info.displayAddress;
        boolean lanRequested = info.lanRequested;
        boolean lanActive = info.lanActive;
        String warning = info.warning;
        g_2.e(bindAddress, "bindAddress");
        g_2.e(displayAddress, "displayAddress");
        return new ProxyExposureInfo(active, bindAddress, displayAddress, httpPort, socksPort, lanRequested, lanActive, warning);
    }

    public final String describeEndpoints(boolean includeHttp, boolean includeSocks) {
        ArrayList endpoints = new ArrayList();
        String address = this.displayAddress;
        if (includeHttp) {
            endpoints.add("HTTP " + address + ":" + this.httpPort);
        }
        if (includeSocks) {
            endpoints.add("SOCKS5 " + address + ":" + this.socksPort);
        }
        return X0.h_2.d0(endpoints, ", ", null, null, null, 62);
    }

    public final String getWarning() {
        return this.warning;
    }

    /**
     * Loopback comes first, then bindAddress. The set drops the duplicate when bindAddress is
     * itself loopback.
     */
    public final List<String> getBindAddresses() {
        LinkedHashSet addresses = new LinkedHashSet();
        boolean lanActive = this.lanActive;
        String bindAddress = this.bindAddress;
        // With LAN access active, loopback stays reachable as well.
        if (lanActive && !g_2.a(bindAddress, "127.0.0.1")) {
            addresses.add("127.0.0.1");
        }
        addresses.add(bindAddress);
        return X0.h_2.g0(addresses);
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            return (other instanceof ProxyExposureInfo) && this.active == ((ProxyExposureInfo) other).active && g_2.a(this.bindAddress, ((ProxyExposureInfo) other).bindAddress) && g_2.a(this.displayAddress, ((ProxyExposureInfo) other).displayAddress) && this.httpPort == ((ProxyExposureInfo) other).httpPort && this.socksPort == ((ProxyExposureInfo) other).socksPort && this.lanRequested == ((ProxyExposureInfo) other).lanRequested && this.lanActive == ((ProxyExposureInfo) other).lanActive && g_2.a(this.warning, ((ProxyExposureInfo) other).warning);
        }
        return true;
    }

    @Override
    public int hashCode() {
        // A null warning hashes as 0. The other seven fields are mixed in declaration order.
        return (this.warning == null ? 0 : this.warning.hashCode()) + ((Boolean.hashCode(this.lanActive) + ((Boolean.hashCode(this.lanRequested) + j_2.h(this.socksPort, j_2.h(this.httpPort, j_2.j(this.displayAddress, j_2.j(this.bindAddress, Boolean.hashCode(this.active) * 31, 31), 31), 31), 31)) * 31)) * 31);
    }

    @Override
    public String toString() {
        return "ProxyExposureInfo(active=" + this.active + ", bindAddress=" + this.bindAddress + ", displayAddress=" + this.displayAddress + ", httpPort=" + this.httpPort + ", socksPort=" + this.socksPort + ", lanRequested=" + this.lanRequested + ", lanActive=" + this.lanActive + ", warning=" + this.warning + ")";
    }
}
