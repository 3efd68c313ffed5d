/*
 * Immutable record of one parsed HTTP response: the status line, its version and numeric status
 * code, and the header list, with field-by-field equality and hashing. Only version is
 * null-checked in the constructor, but equals and hashCode call methods on statusLine and headers
 * directly. Those fields must therefore be non-null as well.
 */
package app.proxy2;

import java.util.ArrayList;
import kotlin.jvm.internal.Intrinsics;
import util.HashUtil;

public final class ParsedHttpResponse {
    public final ArrayList headers;
    /**
     * Stored as an int apart from statusLine and never checked against that text, so equality
     * compares the two independently.
     */
    public final int statusCode;
    public final String statusLine;
    public final String version;

    public ParsedHttpResponse(String statusLine, String version, int statusCode, ArrayList headers) {
        Intrinsics.checkNotNullParameter(version, "version");
        this.statusLine = statusLine;
        this.version = version;
        this.statusCode = statusCode;
        this.headers = headers;
    }

    @Override
    public final boolean equals(Object o2) {
        if (this == o2) {
            return true;
        }
        if (!(o2 instanceof ParsedHttpResponse)) {
            return false;
        }
        ParsedHttpResponse parsedHttpResponse = (ParsedHttpResponse) o2;
        // The header comparison is order-sensitive, so a reordered but otherwise identical header
        // list makes two responses unequal.
        if (!this.statusLine.equals(parsedHttpResponse.statusLine) || !Intrinsics.areEqual(this.version, parsedHttpResponse.version) || this.statusCode != parsedHttpResponse.statusCode || !this.headers.equals(parsedHttpResponse.headers)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Each field is folded into the running hash with multiplier 31
        return this.headers.hashCode() + HashUtil.hashInt(this.statusCode, HashUtil.combine(this.version, this.statusLine.hashCode() * 31, 31), 31);
    }

    @Override
    public final String toString() {
        return "ParsedHttpResponse(statusLine=" + this.statusLine + ", version=" + this.version + ", statusCode=" + this.statusCode + ", headers=" + this.headers + ")";
    }
}
