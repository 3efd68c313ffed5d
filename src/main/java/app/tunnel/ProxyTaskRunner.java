package app.tunnel;

import app.proxy2.ProxyFrontendHandler;
import app.proxy2.ProxyTransport;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;

import java.io.IOException;

/**
 * Kind 1 pumps the remote side of a frontend's tunnel to its client until the remote ends, then
 * closes both once. Kind 2 resumes client reads after the buffered bytes were flushed, or closes
 * the transport when the client is gone.
 */
public final class ProxyTaskRunner implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public ProxyTaskRunner(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        try {
            if (kind == 1) {
                ProxyFrontendHandler frontend = (ProxyFrontendHandler) first;
                ChannelHandlerContext ctx = (ChannelHandlerContext) second;
                try {
                    byte[] chunk;
                    while ((chunk = frontend.tunnel.readStream()) != null && chunk.length != 0) {
                        // Waiting for each write keeps the pace of the client and lets the last
                        // bytes reach it before the close below.
                        ctx.writeAndFlush(Unpooled.wrappedBuffer(chunk)).awaitUninterruptibly();
                    }
                } catch (IOException e) {
                    frontend.server.log("netty tunnel remote->client ended sid=" + frontend.tunnel.getSession().sessionId + " error=" + e.getMessage());
                }
                frontend.closeOnce(ctx);
            } else {
                ChannelHandlerContext ctx = (ChannelHandlerContext) first;
                if (ctx.channel().isActive()) {
                    ctx.channel().config().setAutoRead(true);
                    ctx.read();
                } else {
                    ((ProxyTransport) second).close();
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
