/*
 * Describes how the proxy is exposed: whether it is active, the address it binds to and the
 * address shown to users, its HTTP and SOCKS5 ports, whether LAN access was requested and whether
 * it is in effect, and an optional warning. withPorts copies an instance with new ports,
 * describeEndpoints turns the display address and ports into text, and getBindAddresses derives
 * the set of bind addresses from the LAN flag.
 */
package app.proxy2;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import util.HashUtil;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public final class ProxyExposureInfo {
    public final boolean active;
    public final String bindAddress;
    public final String displayAddress;
    public final int httpPort;
    public final int socksPort;
    public final boolean lanRequested;
    public final boolean lanActive;
    public final String warning;

    /**
     * Shorter form that leaves warning null.
     */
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
     * Copies every field except the two ports, which come from the arguments. A null bind or
     * display address in info throws before the copy is built.
     */
    public static ProxyExposureInfo withPorts(ProxyExposureInfo info, int httpPort, int socksPort) {
        boolean active = info.active;
        String bindAddress = info.bindAddress;
        String displayAddress = info.displayAddress;
        boolean lanRequested = info.lanRequested;
        boolean lanActive = info.lanActive;
        String warning = info.warning;
        Intrinsics.checkNotNullParameter(bindAddress, "bindAddress");
        Intrinsics.checkNotNullParameter(displayAddress, "displayAddress");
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
        return CollectionsKt.joinToString(endpoints, ", ", "", "", -1, "...", null);
    }

    public final String getWarning() {
        return this.warning;
    }

    public final List<String> getBindAddresses() {
        LinkedHashSet addresses = new LinkedHashSet();
        boolean lanActive = this.lanActive;
        String bindAddress = this.bindAddress;
        // With LAN access active, loopback stays reachable as well.
        if (lanActive && !Intrinsics.areEqual(bindAddress, "127.0.0.1")) {
            addresses.add("127.0.0.1");
        }
        addresses.add(bindAddress);
        return CollectionsKt.toList(addresses);
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            // Equal only when all eight fields match; the strings and the warning are compared
            // with null-aware equality.
            return (other instanceof ProxyExposureInfo) && this.active == ((ProxyExposureInfo) other).active && Intrinsics.areEqual(this.bindAddress, ((ProxyExposureInfo) other).bindAddress) && Intrinsics.areEqual(this.displayAddress, ((ProxyExposureInfo) other).displayAddress) && this.httpPort == ((ProxyExposureInfo) other).httpPort && this.socksPort == ((ProxyExposureInfo) other).socksPort && this.lanRequested == ((ProxyExposureInfo) other).lanRequested && this.lanActive == ((ProxyExposureInfo) other).lanActive && Intrinsics.areEqual(this.warning, ((ProxyExposureInfo) other).warning);
        }
        return true;
    }

    @Override
    public int hashCode() {
        // A null warning contributes 0; every other field is folded in with multiplier 31 in
        // declaration order.
        return (this.warning == null ? 0 : this.warning.hashCode()) + ((Boolean.hashCode(this.lanActive) + ((Boolean.hashCode(this.lanRequested) + HashUtil.hashInt(this.socksPort, HashUtil.hashInt(this.httpPort, HashUtil.hashString(this.displayAddress, HashUtil.hashString(this.bindAddress, Boolean.hashCode(this.active) * 31, 31), 31), 31), 31)) * 31)) * 31);
    }

    @Override
    public String toString() {
        return "ProxyExposureInfo(active=" + this.active + ", bindAddress=" + this.bindAddress + ", displayAddress=" + this.displayAddress + ", httpPort=" + this.httpPort + ", socksPort=" + this.socksPort + ", lanRequested=" + this.lanRequested + ", lanActive=" + this.lanActive + ", warning=" + this.warning + ")";
    }
}
