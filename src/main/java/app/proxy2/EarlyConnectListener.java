/*
 * Runs when a write on the inbound side finishes. On failure, it closes the pending session with
 * the reason earlyResponseWriteFailed and the future's cause. On success, it logs the protocol,
 * the target, how many bytes the session currently holds buffered and the server summary. It then
 * resumes traffic by turning on auto-read for the outbound channel and requesting one inbound
 * read, but only if the outbound channel is still active.
 */
package app.proxy2;

import io.netty.channel.ChannelHandlerContext;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.io.IOException;

public final class EarlyConnectListener implements GenericFutureListener {
    public final PendingOpenHandler session;
    public final ChannelHandlerContext inboundContext;
    public final ProxyServer logger;
    public final ProxyConnectRequest target;
    public final ChannelHandlerContext outboundContext;

    public EarlyConnectListener(PendingOpenHandler session, ChannelHandlerContext inboundContext, ProxyServer logger,
            ProxyConnectRequest target, ChannelHandlerContext outboundContext) {
        this.session = session;
        this.inboundContext = inboundContext;
        this.logger = logger;
        this.target = target;
        this.outboundContext = outboundContext;
    }

    @Override
    public final void operationComplete(Future future) throws IOException {
        int pendingBytes;
        PendingOpenHandler handler = this.session;
        ChannelHandlerContext inbound = this.inboundContext;
        ProxyServer server = this.logger;
        ProxyConnectRequest target = this.target;
        ChannelHandlerContext outbound = this.outboundContext;

        if (!future.isSuccess()) {
            handler.closeWithReason(inbound, "earlyResponseWriteFailed", future.cause());
            return;
        }

        String protocol = target.protocol;
        String host = target.host;
        int port = target.port;
        Object lock = handler.lock;
        // pendingBytes is read while holding the handler's lock, so the value logged is one that
        // other holders of that lock cannot be changing mid-read.
        synchronized (lock) {
            pendingBytes = handler.pendingBytes;
        }
        String logSuffix = server.summary();
        
        StringBuilder builder = util.HashUtil.startWith("netty proxy earlyConnectAccepted proto=", protocol, " target=", host, ":");
        // The 65536 cap appears only as fixed text in the log line; nothing here compares
        // pendingBytes against it.
        util.HashUtil.appendPair(builder, port, " bufferedBytes=", pendingBytes, " capBytes=65536 ");
        builder.append(logSuffix);
        server.log(builder.toString());

        // If the outbound channel is already inactive, neither side's reading is resumed, and
        // closing is left to other code.
        if (outbound.channel().isActive()) {
            outbound.channel().config().setAutoRead(true);
            inbound.read();
        }
    }
}
