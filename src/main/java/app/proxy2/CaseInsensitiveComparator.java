/*
 * Lowercases both first elements with Locale.ROOT, so the order does not depend on the device
 * locale, then orders them by String.compareTo. An argument that is not a Pair with a String first
 * element throws ClassCastException.
 */
package app.proxy2;

import java.util.Comparator;
import java.util.Locale;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

/**
 * Orders Pair entries by their first element, which must be a String, ignoring case.
 */
public final class CaseInsensitiveComparator implements Comparator {
    @Override
    public final int compare(Object o1, Object o2) {
        String str1 = (String) ((Pair) o1).getFirst();
        Locale locale = Locale.ROOT;
        String lowerCase = str1.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        String lowerCase2 = ((String) ((Pair) o2).getFirst()).toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(lowerCase2, "toLowerCase(...)");
        // The reference check only short-cuts identical objects; equal text held in distinct
        // strings still reaches compareTo, which returns 0.
        if (lowerCase == lowerCase2) {
            return 0;
        }
        return lowerCase.compareTo(lowerCase2);
    }
}
