package app.proxy2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;

/**
 * Upstream side of a plain-HTTP forward: the transport that opened it, the socket (TLS-wrapped when
 * the target asks for it) and its buffered streams. Kept between requests of one client while the
 * target stays the same, so keep-alive reuses it.
 */
public final class UpstreamConnection implements Closeable {
    public final HttpForwardTarget target;
    public final ProxyTransport transport;
    public final Socket socket;
    public final BufferedInputStream input;
    public final BufferedOutputStream output;

    public UpstreamConnection(HttpForwardTarget target, ProxyTransport transport, Socket socket) throws IOException {
        this.target = target;
        this.transport = transport;
        this.socket = socket;
        this.input = new BufferedInputStream(socket.getInputStream());
        this.output = new BufferedOutputStream(socket.getOutputStream());
    }

    /** Same host, port and scheme: the connection can carry the next request. */
    public boolean reaches(HttpForwardTarget other) {
        return target.host.equals(other.host) && target.port == other.port && target.secureUpstream == other.secureUpstream;
    }

    @Override
    public void close() throws IOException {
        try {
            socket.close();
        } finally {
            transport.close();
        }
    }
}
