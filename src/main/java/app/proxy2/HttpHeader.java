/*
 * Immutable name and value pair with value equality; both strings must be non-null.
 */
package app.proxy2;

import kotlin.jvm.internal.Intrinsics;

public final class HttpHeader {
    public final String name;
    public final String value;

    public HttpHeader(String name, String value) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(value, "value");
        this.name = name;
        this.value = value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof HttpHeader)) {
            return false;
        }
        HttpHeader httpHeader = (HttpHeader) other;
        // The comparison is exact and case-sensitive on both name and value, so headers that
        // differ only in the case of the name are not equal.
        return Intrinsics.areEqual(this.name, httpHeader.name) && Intrinsics.areEqual(this.value, httpHeader.value);
    }

    @Override
    public int hashCode() {
        // The hash is the name hash times 31 plus the value hash.
        return this.value.hashCode() + (this.name.hashCode() * 31);
    }

    @Override
    public String toString() {
        return "HttpHeader(name=" + this.name + ", value=" + this.value + ")";
    }
}
