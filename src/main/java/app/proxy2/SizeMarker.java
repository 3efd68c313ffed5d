/*
 * Three distinct stateless marker instances, which only identity can tell apart because equals is
 * not overridden.
 */
package app.proxy2;

public final class SizeMarker {
    public static final SizeMarker DEFAULT = new SizeMarker();
    public static final SizeMarker UNSET = new SizeMarker();
    public static final SizeMarker AUTO = new SizeMarker();
}
