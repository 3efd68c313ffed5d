/*
 * Seven categories attached to ProxyTransportException; the shown default methods use
 * localServiceUnavailable.
 */
package app.proxy2;

public enum ProxyErrorCode {
    localServiceUnavailable,
    upstreamConnectFailed,
    upstreamTimeout,
    dnsFailed,
    networkUnreachable,
    protocolError,
    clientAborted
}
