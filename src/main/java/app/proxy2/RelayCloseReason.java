/*
 * Classifies why a relay direction ended; the remote-to-client copy records one of these with each
 * failure.
 */
package app.proxy2;

public enum RelayCloseReason {
    cleanEof,
    connectionReset,
    readTimeout,
    writeTimeout,
    sessionClosedLocally,
    internalGvisorError
}
