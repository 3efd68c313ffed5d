package app.proxy2;

import java.net.SocketException;

public interface ProxyTransportProvider {
    ProxyTransport createTransport(ProxyTarget target);

    /**
     * UDP relaying fails with localServiceUnavailable unless a provider overrides this.
     */
    default DatagramSession createUdpRelay(ProxyTarget request) throws ProxyTransportException, SocketException {
        throw new ProxyTransportException(ProxyErrorCode.localServiceUnavailable, "UDP forwarding is not attached yet.", null);
    }
}
