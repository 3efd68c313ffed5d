/*
 * Relays raw bytes from a client channel into a ProxyTransport tunnel. Each inbound chunk is
 * copied and handed to the server's executor along with this handler and the context. Setup work
 * starts on the executor when the handler is added. Inactivity and exceptions both lead to
 * closeOnce, which shuts the tunnel and the channel together.
 */
package app.proxy2;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Intrinsics;
import app.tunnel.ProxyTaskRunner;

public final class ProxyFrontendHandler extends SimpleChannelInboundHandler<ByteBuf> {

    public final ProxyServer server;
    public final ProxyTransport tunnel;
    /**
     * Shared guard that lets only the first close request through.
     */
    public final AtomicBoolean closed;

    public ProxyFrontendHandler(ProxyServer proxyServer, ProxyTransport proxyTransport) {
        server = proxyServer;
        tunnel = proxyTransport;
        closed = new AtomicBoolean(false);
    }

    public final void closeOnce(ChannelHandlerContext channelHandlerContext) throws IOException {
        // Inactivity and an exception can both arrive for the same channel; the compare-and-set
        // means the tunnel and context are closed at most once.
        if (!closed.compareAndSet(false, true)) {
            return;
        }

        tunnel.close();
        channelHandlerContext.close();
    }

    @Override
    public final void channelInactive(ChannelHandlerContext channelHandlerContext) throws IOException {
        Intrinsics.checkNotNullParameter(channelHandlerContext, "ctx");
        closeOnce(channelHandlerContext);
    }

    @Override
    public final void channelRead0(ChannelHandlerContext channelHandlerContext, ByteBuf byteBuf) {
        Intrinsics.checkNotNullParameter(channelHandlerContext, "ctx");
        Intrinsics.checkNotNullParameter(byteBuf, "msg");
        // The bytes are copied out because SimpleChannelInboundHandler releases the buffer when
        // channelRead0 returns, while the worker runs later on another thread.
        byte[] chunk = new byte[byteBuf.readableBytes()];
        byteBuf.readBytes(chunk);
        // Turning off auto-read stops further reads from this channel while the copied chunk waits
        // on the executor.
        channelHandlerContext.channel().config().setAutoRead(false);
        this.server.executor.execute(new TunnelWorker(this, chunk, channelHandlerContext, this.server, 2));
    }

    @Override
    public final void exceptionCaught(ChannelHandlerContext channelHandlerContext, Throwable cause) throws IOException {
        String error;
        Intrinsics.checkNotNullParameter(channelHandlerContext, "ctx");
        Intrinsics.checkNotNullParameter(cause, "cause");

        // The session id is read from the tunnel so the log line can be tied to its session.
        int id = this.tunnel.getSession().sessionId;
        String message = cause.getMessage();

        // Some exceptions carry no message; the class's simple name stands in so the log line is
        // never "error=null".
        if (message == null)  {
            error = cause.getClass().getSimpleName();
        } else {
            error = message;
        }

        String line = "netty tunnel error sid=" + id + " error=" + error;

        this.server.log(line);
        closeOnce(channelHandlerContext);
    }

    @Override
    public final void handlerAdded(ChannelHandlerContext channelHandlerContext) {
        Intrinsics.checkNotNullParameter(channelHandlerContext, "ctx");
        // Runs on the executor, so the channel's event loop is not blocked while this setup task
        // works.
        this.server.executor.execute(new ProxyTaskRunner(1, this, channelHandlerContext));
    }
}
