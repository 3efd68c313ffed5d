package app.proxy2;

import checks.ObjectHelper;

/**
 * Owner of a native tunnel, identified by mode and attempt id. attemptId is required. mode is not
 * checked but is hashed directly, so it must be non-null too.
 */
public final class NativeTunnelOwner {
    public final String mode;
    public final String attemptId;

    public NativeTunnelOwner(String mode, String attemptId) {
        ObjectHelper.requireNonNullParam(attemptId, "attemptId");
        this.mode = mode;
        this.attemptId = attemptId;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NativeTunnelOwner)) {
            return false;
        }
        NativeTunnelOwner nativeTunnelOwner = (NativeTunnelOwner) obj;
        return ObjectHelper.areEqual(this.mode, nativeTunnelOwner.mode) && ObjectHelper.areEqual(this.attemptId, nativeTunnelOwner.attemptId);
    }

    @Override
    public final int hashCode() {
        return this.attemptId.hashCode() + (this.mode.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "NativeTunnelOwner(mode=" + this.mode + ", attemptId=" + this.attemptId + ")";
    }
}
