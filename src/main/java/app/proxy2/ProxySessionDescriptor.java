/*
 * Immutable record of one session: its id, its ProxyConnectRequest and its opening time in
 * milliseconds, with value equality over all three.
 */
package app.proxy2;

import kotlin.jvm.internal.Intrinsics;

public final class ProxySessionDescriptor {
    public final int sessionId;
    public final ProxyConnectRequest request;
    public final long openedAtMs;

    public ProxySessionDescriptor(int sessionId, ProxyConnectRequest proxyTarget, long openedAtMs) {
        this.sessionId = sessionId;
        this.request = proxyTarget;
        this.openedAtMs = openedAtMs;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ProxySessionDescriptor)) {
            return false;
        }
        ProxySessionDescriptor proxySessionDescriptor = (ProxySessionDescriptor) other;
        // Equality needs the same id, an equal request and exactly the same open time, so
        // recording the same request again at a later time gives a different descriptor.
        return this.sessionId == proxySessionDescriptor.sessionId && Intrinsics.areEqual(this.request, proxySessionDescriptor.request) && this.openedAtMs == proxySessionDescriptor.openedAtMs;
    }

    @Override
    public int hashCode() {
        // Hashing calls request.hashCode, so it needs a non-null request.
        return Long.hashCode(this.openedAtMs) + ((this.request.hashCode() + (Integer.hashCode(this.sessionId) * 31)) * 31);
    }

    @Override
    public String toString() {
        return "ProxySessionDescriptor(sessionId=" + this.sessionId + ", request=" + this.request + ", openedAtMs=" + this.openedAtMs + ")";
    }
}
