/*
 * Four log severities, with ordinals in INFO, WARNING, ERROR, DEBUG order.
 */
package app.proxy2;

public enum LogLevel {
    INFO,
    WARNING,
    ERROR,
    DEBUG;

    public static final TunnelLog Companion = new TunnelLog();
}
