/*
 * Makes one ProxyTransport per connect request; UDP relaying fails with localServiceUnavailable
 * unless an implementation overrides createUdpRelay.
 */
package app.proxy2;

import java.net.SocketException;

public interface ProxyTransportProvider {
    ProxyTransport createTransport(ProxyConnectRequest target);

    default DatagramSession createUdpRelay(ProxyConnectRequest request) throws ProxyTransportException, SocketException {
        throw new ProxyTransportException(ProxyErrorCode.localServiceUnavailable, "UDP forwarding is not attached yet.", null);
    }
}
