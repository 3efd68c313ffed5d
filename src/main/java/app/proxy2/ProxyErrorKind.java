/*
 * Same seven constants as ProxyErrorCode, in the same order.
 */
package app.proxy2;

public enum ProxyErrorKind {
    localServiceUnavailable,
    upstreamConnectFailed,
    upstreamTimeout,
    dnsFailed,
    networkUnreachable,
    protocolError,
    clientAborted
}
