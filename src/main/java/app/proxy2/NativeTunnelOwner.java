/*
 * Immutable pair of a mode string and an attempt id, with value equality over both.
 */
package app.proxy2;

import kotlin.jvm.internal.Intrinsics;

public final class NativeTunnelOwner {
    public final String mode;
    public final String attempt;

    public NativeTunnelOwner(String mode, String attemptId) {
        // Only attemptId is checked; mode is stored as given.
        Intrinsics.checkNotNullParameter(attemptId, "attemptId");
        this.mode = mode;
        this.attempt = attemptId;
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
        return Intrinsics.areEqual(this.mode, nativeTunnelOwner.mode) && Intrinsics.areEqual(this.attempt, nativeTunnelOwner.attempt);
    }

    @Override
    public final int hashCode() {
        // The hash folds mode and then attempt, the same two fields that equals compares.
        return this.attempt.hashCode() + (this.mode.hashCode() * 31);
    }

    @Override
    public final String toString() {
        // Prints the attempt field under the label attemptId, which is the constructor's parameter
        // name.
        return "NativeTunnelOwner(mode=" + this.mode + ", attemptId=" + this.attempt + ")";
    }
}
