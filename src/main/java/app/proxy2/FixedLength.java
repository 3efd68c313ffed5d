/*
 * Value wrapper for one long length: two instances are equal exactly when their lengths match, and
 * the hash code and the fixed(length=N) text use that same field.
 */
package app.proxy2;

public final class FixedLength {
    public final long length;

    public FixedLength(long length) {
        this.length = length;
    }

    public boolean equals(Object obj) {
        return this == obj || ((obj instanceof FixedLength) && this.length == ((FixedLength) obj).length);
    }

    public int hashCode() {
        return Long.hashCode(this.length);
    }

    public String toString() {
        return "fixed(length=" + this.length + ")";
    }
}
