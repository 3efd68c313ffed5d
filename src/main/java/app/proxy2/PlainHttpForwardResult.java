/*
 * Pairs the upstream connection used for a forwarded plain HTTP request with a flag saying whether
 * the client connection stays open afterwards. Equality covers both values.
 */
package app.proxy2;

public final class PlainHttpForwardResult {
    /**
     * May be null. equals accepts a null upstream, and hashCode gives it 0.
     */
    public final UpstreamConnection upstream;
    public final boolean keepClientOpen;

    public PlainHttpForwardResult(UpstreamConnection upstream, boolean keepClientOpen) {
        this.upstream = upstream;
        this.keepClientOpen = keepClientOpen;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PlainHttpForwardResult)) {
            return false;
        }
        PlainHttpForwardResult that = (PlainHttpForwardResult) other;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.upstream, that.upstream)) {
            return false;
        }
        return this.keepClientOpen == that.keepClientOpen;
    }

    @Override
    public final int hashCode() {
        UpstreamConnection upstream = this.upstream;
        int hash = (upstream == null ? 0 : upstream.hashCode()) * 31;
        return Boolean.hashCode(this.keepClientOpen) + hash;
    }

    @Override
    public final String toString() {
        // A null upstream prints as "null"; otherwise the upstream's own toString is used.
        return "PlainHttpForwardResult(upstream=" + this.upstream + ", keepClientOpen=" + this.keepClientOpen + ")";
    }
}
