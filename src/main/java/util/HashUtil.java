/*
 * Static helpers for equals, hashCode and toString. The hash steps fold one value into an
 * accumulator as (acc + hash) * m, and the builder steps chain appends of fixed strings and
 * values.
 */
package util;

/** Outlined hash and string-builder steps shared by the value classes' equals/hashCode/toString. */
public final class HashUtil {
    private HashUtil() {
    }

    /**
     * Example: v=5, acc=1, m=31 gives (1 + 5) * 31 = 186, since Integer.hashCode(v) is v itself.
     */
    public static int hashInt(int v, int acc, int m) {
        return (acc + Integer.hashCode(v)) * m;
    }

    public static int mixInt(int v, int acc, int m) {
        return hashInt(v, acc, m);
    }

    public static int hashString(String s, int acc, int m) {
        return (acc + s.hashCode()) * m;
    }

    public static int combine(String s, int acc, int m) {
        return hashString(s, acc, m);
    }

    /**
     * A null value adds 0 before the multiply, so a null field still moves the accumulator.
     */
    public static int hashCombine(Object s, int acc, int m) {
        return (acc + (s == null ? 0 : s.hashCode())) * m;
    }

    public static int mixString(Object s, int acc, int m) {
        return hashCombine(s, acc, m);
    }

    public static String finish(StringBuilder sb, Object v, String suffix) {
        return sb.append(v).append(suffix).toString();
    }

    /**
     * Example: startWithPair(3, 4, "P(", ", ", ")") gives "P(3, 4)".
     */
    public static StringBuilder startWithPair(int a, int b, String s1, String s2, String s3) {
        return new StringBuilder(s1).append(a).append(s2).append(b).append(s3);
    }

    public static void appendPair(StringBuilder sb, int a, String s1, int b, String s2) {
        sb.append(a).append(s1).append(b).append(s2);
    }

    public static StringBuilder startWith(String s1, String a, String s2, String b, String s3) {
        return new StringBuilder(s1).append(a).append(s2).append(b).append(s3);
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    public static String concat(String a, String b, String c, String d) {
        return a + b + c + d;
    }

    /**
     * Puts the number after the prefix: numbered(2, "x") gives "x2".
     */
    public static String numbered(int n, String prefix) {
        return prefix + n;
    }
}
