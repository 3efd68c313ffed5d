/*
 * Holds an upstream host, its protocol and address, and its TLS and request details as an
 * immutable value, with equals, hashCode and toString covering all eight fields. port() supplies
 * the effective port, preferring an explicit override to the protocol's default.
 */
package app.proxy2;

import util.HashUtil;

import java.util.List;
import java.util.Objects;

public final class UpstreamServer {
    public final String host;
    public final Protocol protocol;
    public final String resolvedIpv4;
    /**
     * A raw List, compared in equals by List.equals, so element order matters.
     */
    public final List resolvedIpv4Candidates;
    public final String tlsHostname;
    public final String requestAuthority;
    public final String requestPath;
    /**
     * Null means no override; port() then falls back to protocol.defaultPort.
     */
    public final Integer overridePort;

    public UpstreamServer(
        String host,
        Protocol protocol,
        String resolvedIpv4,
        List resolvedIpv4Candidates,
        String tlsHostname,
        String requestAuthority,
        String requestPath,
        Integer overridePort
    ) {
        this.host = host;
        this.protocol = protocol;
        this.resolvedIpv4 = resolvedIpv4;
        this.resolvedIpv4Candidates = resolvedIpv4Candidates;
        this.tlsHostname = tlsHostname;
        this.requestAuthority = requestAuthority;
        this.requestPath = requestPath;
        this.overridePort = overridePort;
    }

    public final int port() {
        Integer explicitPort = this.overridePort;
        // For example, an overridePort of 8443 returns 8443 whatever the protocol, while null
        // returns the protocol's defaultPort.
        if (explicitPort != null) {
            return explicitPort;
        }
        return this.protocol.defaultPort;
    }

    public final Protocol getProtocol() {
        return this.protocol;
    }

    /**
     * Two instances are equal only when all eight fields match, with null equal to null.
     */
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UpstreamServer)) {
            return false;
        }
        UpstreamServer otherConfig = (UpstreamServer) other;
        if (!Objects.equals(this.host, otherConfig.host)) {
            return false;
        }
        // Protocol instances are compared by identity, not by equals.
        if (this.protocol != otherConfig.protocol) {
            return false;
        }
        if (!Objects.equals(this.resolvedIpv4, otherConfig.resolvedIpv4)) {
            return false;
        }
        if (!Objects.equals(this.resolvedIpv4Candidates, otherConfig.resolvedIpv4Candidates)) {
            return false;
        }
        if (!Objects.equals(this.tlsHostname, otherConfig.tlsHostname)) {
            return false;
        }
        if (!Objects.equals(this.requestAuthority, otherConfig.requestAuthority)) {
            return false;
        }
        if (!Objects.equals(this.requestPath, otherConfig.requestPath)) {
            return false;
        }
        if (!Objects.equals(this.overridePort, otherConfig.overridePort)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // host, protocol and resolvedIpv4Candidates are hashed directly, so they must be non-null
        // or hashCode throws; the remaining references go through HashUtil.hashCombine.
        int hash = this.host.hashCode() * 31;
        hash = (this.protocol.hashCode() + hash) * 31;
        hash = HashUtil.hashCombine(this.resolvedIpv4, hash, 31);
        hash = (this.resolvedIpv4Candidates.hashCode() + hash) * 31;
        hash = HashUtil.hashCombine(this.tlsHostname, hash, 31);
        hash = HashUtil.hashCombine(this.requestAuthority, hash, 31);
        hash = HashUtil.hashCombine(this.requestPath, hash, 31);
        Integer value = this.overridePort;
        // overridePort is added last without a further multiply, with null counting as 0; for
        // example, port 443 adds 443.
        return hash + (value == null ? 0 : value.hashCode());
    }

    public final String toString() {
        // The printed label differs from the class name, so logs show ResolvedDnsServerConfig for
        // these values.
        return ("ResolvedDnsServerConfig(host=" + this.host + ", protocol=" + this.protocol + ", resolvedIpv4=" + this.resolvedIpv4 + ", resolvedIpv4Candidates=" + this.resolvedIpv4Candidates + ", tlsHostname=" + this.tlsHostname + ", requestAuthority=" + this.requestAuthority + ", requestPath=" + this.requestPath + ", overridePort=")
            + this.overridePort + ")";
    }
}
