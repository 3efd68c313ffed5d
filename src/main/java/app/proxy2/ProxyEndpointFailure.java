/*
 * Pairs a failure kind with its message so failures can be compared, hashed and printed as values.
 */
package app.proxy2;

import kotlin.jvm.internal.Intrinsics;

public final class ProxyEndpointFailure {
    public final ProxyErrorKind reason;
    public final String message;

    public ProxyEndpointFailure(ProxyErrorKind reason, String message) {
        this.reason = reason;
        this.message = message;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ProxyEndpointFailure)) {
            return false;
        }
        ProxyEndpointFailure that = (ProxyEndpointFailure) other;
        // The reason is compared by reference, the message with null-aware equality.
        if (this.reason != that.reason) {
            return false;
        }
        return Intrinsics.areEqual(this.message, that.message);
    }

    @Override
    public int hashCode() {
        return this.message.hashCode() + (this.reason.hashCode() * 31);
    }

    @Override
    public String toString() {
        return "ProxyEndpointFailure(reason=" + this.reason + ", message=" + this.message + ")";
    }
}
