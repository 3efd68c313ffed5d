/*
 * Holds inbound bytes for a proxied connection whose outbound session is not yet attached, copying
 * each read into a queue guarded by one lock. The queue is capped at 65536 bytes in total.
 * Exceeding the cap, the channel going inactive, or an exception each marks the handler closed,
 * drops the queue and closes whatever session is attached. attachSession may arrive before or
 * after that close, and closes a late session itself.
 */
package app.proxy2;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayDeque;

public final class PendingOpenHandler extends SimpleChannelInboundHandler {
    public final ProxyServer owner;
    public final ProxyConnectRequest target;
    public final Object lock = new Object();
    /**
     * Copied byte arrays in arrival order; pendingBytes always holds their summed length, and both
     * are reset together under the lock.
     */
    public final ArrayDeque pending = new ArrayDeque();
    public int pendingBytes;
    public boolean closed;
    public boolean closing;
    public ProxyTransport session;

    public PendingOpenHandler(ProxyServer owner, ProxyConnectRequest target) {
        this.owner = owner;
        this.target = target;
    }

    /**
     * Empty reads are ignored so they never touch state. The cap is inclusive: with 65000 bytes
     * queued, a 536-byte chunk brings the total to exactly 65536 and is kept. A 600-byte chunk
     * gives 65600, so that chunk is discarded along with everything queued and the connection is
     * torn down.
     */
    public final void bufferPendingBytes(ChannelHandlerContext ctx, byte[] incomingBytes) throws IOException {
        if (incomingBytes.length == 0) {
            return;
        }
        Closeable closeable;
        synchronized (this.lock) {
            if (this.closed || this.closing) {
                return;
            }
            int nextBytes = this.pendingBytes + incomingBytes.length;
            if (nextBytes <= 65536) {
                this.pending.add(incomingBytes);
                this.pendingBytes = nextBytes;
                return;
            }
            this.closed = true;
            this.pending.clear();
            this.pendingBytes = 0;
            closeable = this.session;
        }
        if (closeable != null) {
            closeable.close();
        }
        ProxyServer proxyServer = this.owner;
        ProxyConnectRequest proxyConnectRequest = this.target;
        String protocol = proxyConnectRequest.protocol;
        String host = proxyConnectRequest.host;
        int port = proxyConnectRequest.port;
        int length = incomingBytes.length;
        String k = proxyServer.summary();
        StringBuilder sb = new StringBuilder("netty proxy pendingOpenBufferOverflow proto=");
        sb.append(protocol);
        sb.append(" target=");
        sb.append(host);
        sb.append(":");
        sb.append(port);
        sb.append(" incomingBytes=");
        sb.append(length);
        sb.append(" capBytes=65536 ");
        proxyServer.warn(sb.append(k).toString());
        ctx.close();
    }

    @Override
    public final void channelInactive(ChannelHandlerContext ctx) throws IOException {
        Closeable closeable;
        synchronized (this.lock) {
            if (this.closed) {
                return;
            }
            this.closed = true;
            this.pending.clear();
            this.pendingBytes = 0;
            closeable = this.session;
        }
        if (closeable != null) {
            closeable.close();
        }
    }

    @Override
    public final void channelRead0(ChannelHandlerContext ctx, Object msg) throws IOException {
        ByteBuf byteBuf = (ByteBuf) msg;
        // The bytes are copied out because SimpleChannelInboundHandler releases the ByteBuf once
        // channelRead0 returns.
        byte[] bArrCopy = new byte[byteBuf.readableBytes()];
        byteBuf.readBytes(bArrCopy);
        bufferPendingBytes(ctx, bArrCopy);
    }

    public final void closeWithReason(ChannelHandlerContext ctx, String reason, Throwable cause) throws IOException {
        Closeable closeable;
        synchronized (this.lock) {
            if (this.closed) {
                return;
            }
            this.closed = true;
            this.pending.clear();
            this.pendingBytes = 0;
            closeable = this.session;
        }
        if (closeable != null) {
            closeable.close();
        }
        ProxyServer proxyServer = this.owner;
        ProxyConnectRequest proxyConnectRequest = this.target;
        String protocol = proxyConnectRequest.protocol;
        String host = proxyConnectRequest.host;
        int port = proxyConnectRequest.port;
        // A missing cause, or a cause with no message, is logged as none.
        String message = cause != null ? cause.getMessage() : null;
        if (message == null) {
            message = "none";
        }
        String k = this.owner.summary();
        StringBuilder sb = new StringBuilder("netty proxy pending-open close proto=");
        sb.append(protocol);
        sb.append(" target=");
        sb.append(host);
        sb.append(":");
        sb.append(port);
        sb.append(" reason=");
        sb.append(reason);
        sb.append(" cause=");
        sb.append(message);
        sb.append(" ");
        proxyServer.log(sb.append(k).toString());
        ctx.close();
    }

    public final void attachSession(ProxyTransport newSession) throws IOException {
        boolean wasClosed;
        synchronized (this.lock) {
            // The session is stored even when the handler has already closed, and is then closed
            // at once outside the lock, so a session that finishes opening after the client left
            // is not kept open.
            this.session = newSession;
            wasClosed = this.closed;
        }
        if (wasClosed) {
            newSession.close();
        }
    }

    @Override
    public final void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws IOException {
        closeWithReason(ctx, "pendingRelayError", cause);
    }
}
