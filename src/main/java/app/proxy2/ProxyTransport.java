package app.proxy2;

import java.io.Closeable;
import java.io.IOException;

public interface ProxyTransport extends Closeable {
    void setTimeout(long timeout) throws IOException;

    ProxySessionDescriptor getSession();

    void setHandler(ProxyTransportHandler handler);

    /**
     * Stream reads and writes are optional. A transport without stream support fails with
     * localServiceUnavailable instead of silently dropping data.
     */
    default byte[] readStream() throws IOException {
        throw new ProxyTransportException(ProxyErrorCode.localServiceUnavailable, "Streaming reads are not supported by this proxy transport.", null);
    }

    default void writeStream(byte[] datagram) throws IOException {
        throw new ProxyTransportException(ProxyErrorCode.localServiceUnavailable, "Streaming writes are not supported by this proxy transport.", null);
    }
}
