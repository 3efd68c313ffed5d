/*
 * Table from a Protocol ordinal to a case number. Ordinal 4 maps to 1, ordinals 0 through 3 map to
 * 2 through 5, and any later ordinal stays 0.
 */
package app.proxy2;

public abstract class ProtocolSwitchMap {
    public static final int[] $SwitchMap$proxy$ProxyProtocol;

    static {
        int[] ordinals = new int[Protocol.values().length];
        try {
            ordinals[4] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[0] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[1] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[2] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[3] = 5;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$proxy$ProxyProtocol = ordinals;
    }
}
