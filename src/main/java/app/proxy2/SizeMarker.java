package app.proxy2;

public final class SizeMarker {
    /**
     * Three separate instances of one class with no fields.
     */
    public static final SizeMarker DEFAULT = new SizeMarker();
    public static final SizeMarker UNTIL_CLOSE = new SizeMarker();
    public static final SizeMarker CHUNKED = new SizeMarker();
}
