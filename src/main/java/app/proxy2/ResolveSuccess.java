/*
 * Immutable result carrying a resolved IPv4 address string. Two instances are equal exactly when
 * their strings are equal, and hashCode and toString derive from that same string.
 */
package app.proxy2;

import java.util.Objects;

public final class ResolveSuccess {
    public final String resolvedIpv4;

    public ResolveSuccess(String resolvedIpv4) {
        this.resolvedIpv4 = resolvedIpv4;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ResolveSuccess)) {
            return false;
        }
        ResolveSuccess success = (ResolveSuccess) obj;
        if (Objects.equals(this.resolvedIpv4, success.resolvedIpv4)) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Hash agrees with equals by using only resolvedIpv4.
        return this.resolvedIpv4.hashCode();
    }

    @Override
    public final String toString() {
        return "Success(resolvedIpv4=" + this.resolvedIpv4 + ")";
    }
}
