/*
 * Contract for one proxied connection: open it with a timeout, expose its session, attach a
 * handler, relay a client, then close it.
 */
package app.proxy2;

import java.io.Closeable;
import java.io.IOException;

public interface ProxyTransport extends Closeable {
    void open(long timeoutMs) throws IOException;

    ProxySessionDescriptor getSession();

    void setHandler(ProxyTransportHandler handler);

    /** Relays a blocking client through this transport until both directions end. */
    void serve(ProxyClientConnection connection) throws IOException;

    /**
     * Stream reads and writes are optional; a transport that does not override them fails with
     * localServiceUnavailable instead of quietly doing nothing.
     */
    default byte[] readStream() throws IOException {
        throw new ProxyTransportException(ProxyErrorCode.localServiceUnavailable, "Streaming reads are not supported by this proxy transport.", null);
    }

    default void writeStream(byte[] datagram) throws IOException {
        throw new ProxyTransportException(ProxyErrorCode.localServiceUnavailable, "Streaming writes are not supported by this proxy transport.", null);
    }
}
