/*
 * Immutable value holding the fields of one HTTP error log entry, with equality, hashing and a
 * readable toString over all seven fields. Protocol, phase and reason are required, target,
 * sessionId and detail may be null, and closeClient is a plain flag.
 */
package app.proxy2;

import kotlin.jvm.internal.Intrinsics;
import util.HashUtil;

public final class HttpErrorLogContext {
    public final String protocol;
    public final String phase;
    public final String reason;
    public final String target;
    public final Integer sessionId;
    public final boolean closeClient;
    public final String detail;

    public HttpErrorLogContext(String protocol, String phase, String reason, String target, Integer sessionId, boolean closeClient, String detail) {
        // Only these three are checked, so a null here fails at construction with the parameter
        // name, while the other object fields are accepted as given.
        Intrinsics.checkNotNullParameter(protocol, "protocol");
        Intrinsics.checkNotNullParameter(phase, "phase");
        Intrinsics.checkNotNullParameter(reason, "reason");
        this.protocol = protocol;
        this.phase = phase;
        this.reason = reason;
        this.target = target;
        this.sessionId = sessionId;
        this.closeClient = closeClient;
        this.detail = detail;
    }

    @Override public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof HttpErrorLogContext)) return false;
        HttpErrorLogContext o = (HttpErrorLogContext) other;
        if (!Intrinsics.areEqual(this.protocol, o.protocol)) return false;
        if (!Intrinsics.areEqual(this.phase, o.phase)) return false;
        if (!Intrinsics.areEqual(this.reason, o.reason)) return false;
        if (!Intrinsics.areEqual(this.target, o.target)) return false;
        if (!Intrinsics.areEqual(this.sessionId, o.sessionId)) return false;
        if (this.closeClient != o.closeClient) return false;
        if (!Intrinsics.areEqual(this.detail, o.detail)) return false;
        return true;
    }

    @Override public int hashCode() {
        // Folds the fields in declaration order, multiplying by 31 between steps; a null target,
        // sessionId or detail contributes 0, so objects that equals accepts as equal hash the
        // same.
        int result = protocol.hashCode() * 31;
        result = HashUtil.hashString(phase, result, 31);
        result = HashUtil.hashString(reason, result, 31);
        result = (result + (target == null ? 0 : target.hashCode())) * 31;
        result = (result + (sessionId == null ? 0 : sessionId.hashCode())) * 31;
        result = (Boolean.hashCode(closeClient) + result) * 31;
        return result + (detail != null ? detail.hashCode() : 0);
    }

    @Override public String toString() {
        // Prints every field with its name in declaration order; a null target or sessionId
        // appears as null through StringBuilder.append.
        return HashUtil.finish(HashUtil.startWith("HttpErrorLogContext(protocol=", protocol, ", phase=", phase, ", reason=")
                .append(reason).append(", target=").append(target).append(", sessionId=").append(sessionId).append(", closeClient=")
                .append(closeClient).append(", detail="), detail, ")");
    }
}
