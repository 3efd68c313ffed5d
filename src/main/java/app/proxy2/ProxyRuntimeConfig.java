/*
 * Immutable proxy listener settings: whether the HTTP and SOCKS listeners are on and their ports,
 * whether LAN clients are allowed, an optional client cap, whether upstream HTTP errors are
 * suppressed, and exposure info. A short constructor fills common defaults, and copy derives a
 * changed instance by bit mask, leaving the source untouched. Equals and hashCode cover all eight
 * fields.
 */
package app.proxy2;

import kotlin.jvm.internal.Intrinsics;
import util.HashUtil;

public final class ProxyRuntimeConfig {
    public final boolean httpEnabled;
    public final int httpPort;
    public final boolean socksEnabled;
    public final int socksPort;
    public final boolean allowLanConnections;
    public final Integer maxConcurrentClients;
    public final boolean suppressUpstreamHttpErrors;
    public final ProxyExposureInfo exposure;

    public ProxyRuntimeConfig(boolean httpEnabled, int httpPort, boolean socksEnabled, int socksPort, boolean allowLanConnections, Integer maxConcurrentClients, boolean suppressUpstreamHttpErrors, ProxyExposureInfo exposure) {
        this.httpEnabled = httpEnabled;
        this.httpPort = httpPort;
        this.socksEnabled = socksEnabled;
        this.socksPort = socksPort;
        this.allowLanConnections = allowLanConnections;
        this.maxConcurrentClients = maxConcurrentClients;
        this.suppressUpstreamHttpErrors = suppressUpstreamHttpErrors;
        this.exposure = exposure;
    }

    public ProxyRuntimeConfig(int httpPort, int socksPort, boolean allowLanConnections) {
        // Both listeners are enabled, there is no client cap, errors are not suppressed, and
        // TunnelLog builds the exposure from the two ports.
        this(true, httpPort, true, socksPort, allowLanConnections, null, false, TunnelLog.createExposureInfo(httpPort, socksPort, false, null, true));
    }

    // Bits set in mask keep the source's value; cleared bits take the given value (or the fixed default).
    public static ProxyRuntimeConfig copy(ProxyRuntimeConfig source, int httpPort, int socksPort, ProxyExposureInfo exposure, int mask) {
        // The enabled flags and the LAN flag always come from source, whatever the mask; only bits
        // 2, 8, 0x20, 0x40 and 0x80 are read. Example: mask 0xA2 keeps httpPort,
        // maxConcurrentClients and exposure from source, takes socksPort from the argument, and
        // sets suppressUpstreamHttpErrors to true.
        boolean newHttpEnabled = source.httpEnabled;
        int newHttpPort = (mask & 2) != 0 ? source.httpPort : httpPort;
        boolean newSocksEnabled = source.socksEnabled;
        int newSocksPort = (mask & 8) != 0 ? source.socksPort : socksPort;
        boolean newAllowLan = source.allowLanConnections;
        // With bit 0x20 cleared the cap becomes null, since there is no argument for it.
        Integer newMaxClients = (mask & 0x20) != 0 ? source.maxConcurrentClients : null;
        boolean newSuppressErrors = (mask & 0x40) != 0 ? source.suppressUpstreamHttpErrors : true;
        ProxyExposureInfo newExposure = (mask & 0x80) != 0 ? source.exposure : exposure;
        // The null check runs on the chosen exposure, so a null argument is accepted when bit 0x80
        // keeps the source's exposure.
        Intrinsics.checkNotNullParameter(newExposure, "exposure");
        return new ProxyRuntimeConfig(newHttpEnabled, newHttpPort, newSocksEnabled, newSocksPort, newAllowLan, newMaxClients, newSuppressErrors, newExposure);
    }

    public final boolean isAllowLanConnections() { return allowLanConnections; }
    public final int getHttpPort() { return httpPort; }
    public final int getSocksPort() { return socksPort; }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof ProxyRuntimeConfig) {
                ProxyRuntimeConfig other = (ProxyRuntimeConfig) o;
                if (httpEnabled == other.httpEnabled && httpPort == other.httpPort && socksEnabled == other.socksEnabled
                        && socksPort == other.socksPort && allowLanConnections == other.allowLanConnections
                        && Intrinsics.areEqual(maxConcurrentClients, other.maxConcurrentClients)
                        && suppressUpstreamHttpErrors == other.suppressUpstreamHttpErrors
                        && Intrinsics.areEqual(exposure, other.exposure)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in declaration order with 31 as the multiplier; a null cap adds 0, and
        // exposure is added last without a multiplier.
        int result = Boolean.hashCode(httpEnabled) * 31;
        result = HashUtil.hashInt(httpPort, result, 31);
        result = (Boolean.hashCode(socksEnabled) + result) * 31;
        result = HashUtil.hashInt(socksPort, result, 31);
        result = (Boolean.hashCode(allowLanConnections) + result) * 31;
        result = (result + (maxConcurrentClients == null ? 0 : maxConcurrentClients.hashCode())) * 31;
        result = (Boolean.hashCode(suppressUpstreamHttpErrors) + result) * 31;
        return exposure.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "ProxyRuntimeConfig(httpEnabled=" + httpEnabled + ", httpPort=" + httpPort + ", socksEnabled=" + socksEnabled + ", socksPort=" + socksPort
                + ", allowLanConnections=" + allowLanConnections + ", maxConcurrentClients=" + maxConcurrentClients + ", suppressUpstreamHttpErrors=" + suppressUpstreamHttpErrors
                + ", exposure=" + exposure + ")";
    }
}
