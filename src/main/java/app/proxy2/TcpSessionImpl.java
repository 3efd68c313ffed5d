package app.proxy2;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Socket transport of the blocking local proxy: open connects its socket to the target (the
 * open wait), serve relays a client through it in both directions. It has no stream reads or
 * writes, so only the blocking runtime uses it.
 */
public final class TcpSessionImpl implements ProxyTransport {
    public final ProxySessionDescriptor session;
    public final Function1 resolver;
    public final Socket socket;
    public final Function2 threadFactory;
    public final Function2 logger;
    public final AtomicBoolean closed = new AtomicBoolean(false);
    public volatile ProxyTransportHandler handler;

    public TcpSessionImpl(ProxySessionDescriptor session, Function1 resolver, Socket socket, Function2 threadFactory, Function2 logger) {
        this.session = session;
        this.resolver = resolver;
        this.socket = socket;
        this.threadFactory = threadFactory;
        this.logger = logger;
    }

    /**
     * Resolves the target and connects to its first address within timeoutMs. A failed connect
     * closes the socket, so one transport tries one address.
     */
    @Override
    public void open(long timeoutMs) throws IOException {
        ProxyConnectRequest target = session.request;
        InetAddress address;
        try {
            address = ((List<InetAddress>) resolver.invoke(target.host)).get(0);
        } catch (Exception e) {
            throw new ProxyTransportException(ProxyErrorCode.dnsFailed, "DNS lookup failed for " + target.host + ": " + e.getMessage(), e);
        }
        try {
            socket.connect(new InetSocketAddress(address, target.port), (int) timeoutMs);
        } catch (IOException e) {
            ProxyErrorCode code = closed.get() ? ProxyErrorCode.clientAborted
                    : e instanceof SocketTimeoutException ? ProxyErrorCode.upstreamTimeout
                    : e instanceof NoRouteToHostException ? ProxyErrorCode.networkUnreachable
                    : ProxyErrorCode.upstreamConnectFailed;
            throw new ProxyTransportException(code, "Connect to " + target.host + ":" + target.port + " failed: " + e.getMessage(), e);
        }
        logger.invoke(Log.DEBUG, "proxy tcp open sid=" + session.sessionId + " target=" + target.host + ":" + target.port + " address=" + address.getHostAddress());
    }

    @Override
    public ProxySessionDescriptor getSession() {
        return session;
    }

    @Override
    public void setHandler(ProxyTransportHandler handler) {
        this.handler = handler;
    }

    /** Upstream->client runs on its own thread (TunnelWorker kind 0), client->upstream here. */
    @Override
    public void serve(ProxyClientConnection connection) throws IOException {
        AtomicReference<IOException> error = new AtomicReference<>();
        AtomicBoolean failed = new AtomicBoolean(false);
        Thread downstream = (Thread) threadFactory.invoke("proxy-tcp-" + session.sessionId + "-down", new TunnelWorker(this, connection, error, failed, 0));
        downstream.start();
        pump(connection.input, socket.getOutputStream(), error, failed, new SocketCloseCallable(this, 0), socket);
        try {
            downstream.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (error.get() != null) {
            throw error.get();
        }
    }

    /**
     * Copies until end of stream, then calls onEof (a half-close). On an I/O error the first one is
     * kept, later ones (caused by the close) are not, and closeOnError is closed so that the other
     * direction ends too.
     */
    public final void pump(InputStream input, OutputStream output, AtomicReference error, AtomicBoolean failed, Function0 onEof, Socket closeOnError) {
        byte[] buffer = new byte[16384];
        try {
            int read;
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
                output.flush();
            }
            onEof.invoke();
        } catch (IOException e) {
            if (failed.compareAndSet(false, true)) {
                error.set(e);
            }
            try {
                closeOnError.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void close() throws IOException {
        if (closed.compareAndSet(false, true)) {
            socket.close();
        }
    }
}
