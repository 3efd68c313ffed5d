/*
 * Immutable value pairing a candidate IP string with an UpstreamRoute. Equality, hashing and the
 * text form all come from just these two fields, so two instances with the same IP and route act
 * as the same key in maps and sets.
 */
package app.proxy2;

import kotlin.jvm.internal.Intrinsics;

public final class DnsUpstreamPreference {
    public final String candidateIp;
    public final UpstreamRoute route;

    public DnsUpstreamPreference(String candidateIp, UpstreamRoute route) {
        // A null for either argument throws here, so equals and hashCode below can use both fields
        // without null checks.
        Intrinsics.checkNotNullParameter(candidateIp, "candidateIp");
        Intrinsics.checkNotNullParameter(route, "route");
        this.candidateIp = candidateIp;
        this.route = route;
    }

    @Override
    public final boolean equals(Object o2) {
        if (this == o2) {
            return true;
        }
        if (!(o2 instanceof DnsUpstreamPreference)) {
            return false;
        }
        DnsUpstreamPreference dnsUpstreamPreference = (DnsUpstreamPreference) o2;
        if (!Intrinsics.areEqual(this.candidateIp, dnsUpstreamPreference.candidateIp)) {
            return false;
        }
        // Enum constants are singletons, so an identity comparison is enough for the route.
        return this.route == dnsUpstreamPreference.route;
    }

    @Override
    public final int hashCode() {
        // The enum's hashCode is identity-based, so this value is stable only within one run and
        // should not be persisted.
        return this.route.hashCode() + (this.candidateIp.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "DnsUpstreamPreference(candidateIp=" + this.candidateIp + ", route=" + this.route + ")";
    }
}
