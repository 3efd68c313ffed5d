/*
 * Immutable record of one parsed HTTP request: the full request line, its method, target and
 * version pieces, and the header list, compared and hashed field by field. The constructor
 * null-checks only rawTarget and version, but equals and hashCode call methods on requestLine,
 * method and headers directly. Callers must therefore pass non-null values for those fields too.
 */
package app.proxy2;

import java.util.ArrayList;
import kotlin.jvm.internal.Intrinsics;
import util.HashUtil;

public final class ParsedHttpRequest {
    /**
     * Raw list whose element type is not fixed here, so each element's own equals and hashCode
     * decide matches.
     */
    public final ArrayList headers;
    public final String method;
    public final String rawTarget;
    public final String requestLine;
    public final String version;

    public ParsedHttpRequest(String requestLine, String method, String rawTarget, String version, ArrayList headers) {
        Intrinsics.checkNotNullParameter(rawTarget, "rawTarget");
        Intrinsics.checkNotNullParameter(version, "version");
        this.requestLine = requestLine;
        this.method = method;
        this.rawTarget = rawTarget;
        this.version = version;
        this.headers = headers;
    }

    @Override
    public final boolean equals(Object o2) {
        if (this == o2) {
            return true;
        }
        if (!(o2 instanceof ParsedHttpRequest)) {
            return false;
        }
        ParsedHttpRequest parsedHttpRequest = (ParsedHttpRequest) o2;
        // ArrayList equality is element by element and order-sensitive, so the same headers in a
        // different order make two requests unequal.
        if (!this.requestLine.equals(parsedHttpRequest.requestLine) || !this.method.equals(parsedHttpRequest.method) || !Intrinsics.areEqual(this.rawTarget, parsedHttpRequest.rawTarget) || !Intrinsics.areEqual(this.version, parsedHttpRequest.version) || !this.headers.equals(parsedHttpRequest.headers)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Each field is folded into the running hash with multiplier 31
        return this.headers.hashCode() + HashUtil.combine(this.version, HashUtil.combine(this.rawTarget, HashUtil.combine(this.method, this.requestLine.hashCode() * 31, 31), 31), 31);
    }

    @Override
    public final String toString() {
        return "ParsedHttpRequest(requestLine=" + this.requestLine + ", method=" + this.method + ", rawTarget=" + this.rawTarget + ", version=" + this.version + ", headers=" + this.headers + ")";
    }
}
