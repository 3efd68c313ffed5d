/*
 * Immutable line of HTTP text paired with a flag named isAsciiText, with value equality over both.
 */
package app.proxy2;

import kotlin.jvm.internal.Intrinsics;

public final class RawHttpLine {
    public final String text;
    public final boolean isAsciiText;

    public RawHttpLine(String text, boolean isAsciiText) {
        this.text = text;
        this.isAsciiText = isAsciiText;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RawHttpLine)) {
            return false;
        }
        RawHttpLine rawHttpLine = (RawHttpLine) other;
        // Two lines are equal only if both the text and the flag match.
        return Intrinsics.areEqual(this.text, rawHttpLine.text) && this.isAsciiText == rawHttpLine.isAsciiText;
    }

    @Override
    public int hashCode() {
        // The hash is the text hash times 31 plus the flag's hash.
        return Boolean.hashCode(this.isAsciiText) + (this.text.hashCode() * 31);
    }

    @Override
    public String toString() {
        return "RawHttpLine(text=" + this.text + ", isAsciiText=" + this.isAsciiText + ")";
    }
}
