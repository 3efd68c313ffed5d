/*
 * Immutable description of a forwarding destination: host and port, an originForm string, a
 * hostHeaderValue, and two flags named rewriteHostHeader and secureUpstream. It is a plain value
 * type, so two instances with the same six fields are interchangeable in equality checks,
 * hash-based collections and logs.
 */
package app.proxy2;

import kotlin.jvm.internal.Intrinsics;
import util.HashUtil;

public final class HttpForwardTarget {
    public final String host;
    public final int port;
    public final String originForm;
    public final String hostHeaderValue;
    public final boolean rewriteHostHeader;
    public final boolean secureUpstream;

    public HttpForwardTarget(String host, int port, String originForm, String hostHeaderValue, boolean rewriteHostHeader, boolean secureUpstream) {
        // The three strings must be non-null; port is stored without any range check, so the
        // caller must supply a valid value.
        Intrinsics.checkNotNullParameter(host, "host");
        Intrinsics.checkNotNullParameter(originForm, "originForm");
        Intrinsics.checkNotNullParameter(hostHeaderValue, "hostHeaderValue");
        this.host = host;
        this.port = port;
        this.originForm = originForm;
        this.hostHeaderValue = hostHeaderValue;
        this.rewriteHostHeader = rewriteHostHeader;
        this.secureUpstream = secureUpstream;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof HttpForwardTarget)) {
            return false;
        }
        HttpForwardTarget httpForwardTarget = (HttpForwardTarget) other;
        return Intrinsics.areEqual(this.host, httpForwardTarget.host) && this.port == httpForwardTarget.port && Intrinsics.areEqual(this.originForm, httpForwardTarget.originForm) && Intrinsics.areEqual(this.hostHeaderValue, httpForwardTarget.hostHeaderValue) && this.rewriteHostHeader == httpForwardTarget.rewriteHostHeader && this.secureUpstream == httpForwardTarget.secureUpstream;
    }

    @Override
    public int hashCode() {
        // Chains host, port, originForm and hostHeaderValue through a multiply-by-31 fold, then
        // adds the two flags, covering the same fields that equals compares.
        return Boolean.hashCode(this.secureUpstream) + ((Boolean.hashCode(this.rewriteHostHeader) + HashUtil.hashString(this.hostHeaderValue, HashUtil.hashString(this.originForm, HashUtil.hashInt(this.port, this.host.hashCode() * 31, 31), 31), 31)) * 31);
    }

    @Override
    public String toString() {
        // Lists all six fields in declaration order.
        return "HttpForwardTarget(host=" + this.host + ", port=" + this.port + ", originForm=" + this.originForm + ", hostHeaderValue=" + this.hostHeaderValue
                + ", rewriteHostHeader=" + this.rewriteHostHeader + ", secureUpstream=" + this.secureUpstream + ")";
    }
}
