/*
 * Finishes a proxied connection once a watched future completes. On failure, or when the client
 * channel is dead, it tears down both the tunnel and the channel and logs a warning. Otherwise it
 * installs ProxyFrontendHandler over the tunnel and resumes reading from the client. The context,
 * tunnel, server and request are captured at construction and only read when operationComplete
 * fires.
 */
package app.proxy2;

import io.netty.channel.ChannelHandlerContext;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.io.IOException;

public final class ProxyConnectListener implements GenericFutureListener {
    public final ChannelHandlerContext context;
    public final ProxyTransport tunnel;
    public final ProxyServer session;
    public final ProxyConnectRequest target;
    public final boolean httpConnect;

    public ProxyConnectListener(
        ChannelHandlerContext context,
        ProxyTransport tunnel,
        ProxyServer session,
        ProxyConnectRequest target,
        boolean httpConnect
    ) {
        this.context = context;
        this.tunnel = tunnel;
        this.session = session;
        this.target = target;
        this.httpConnect = httpConnect;
    }

    @Override
    public final void operationComplete(Future future) throws IOException {
        String protocolName = this.target.protocol;
        ChannelHandlerContext context = this.context;
        ProxyTransport tunnel = this.tunnel;
        ProxyServer session = this.session;
        boolean success = future.isSuccess();
        // A successful future still takes the teardown path if the client channel is no longer
        // active.
        if (!success || !context.channel().isActive()) {
            tunnel.close();
            context.close();
            int sid = tunnel.getSession().sessionId;
            Throwable failure = future.cause();
            String cause;
            // The cause falls back to channelInactive both when the future succeeded and so has no
            // cause, and when the cause has no message.
            if (failure == null || (cause = failure.getMessage()) == null) {
                cause = "channelInactive";
            }
            String failureLine = "netty proxy connect response failed proto=" + protocolName
                + " sid=" + sid
                + " target=" + this.target.host + ":" + this.target.port
                + " cause=" + cause
                + " " + session.summary();
            session.warn(failureLine);
            return;
        }
        if (!httpConnect) {
            ProxyServer.prepareForTunnel(context, httpConnect);
        }
        ProxyFrontendHandler frontendHandler = new ProxyFrontendHandler(session, tunnel);
        // The handler is added before autoRead and read() resume the channel, so bytes read
        // afterwards pass through it.
        context.pipeline().addLast(frontendHandler);
        context.channel().config().setAutoRead(true);
        context.read();
        int sid = tunnel.getSession().sessionId;
        String relayEstablished = "netty proxy connect ok proto=" + protocolName
            + " sid=" + sid
            + " target=" + this.target.host + ":" + this.target.port;
        session.info(relayEstablished);
    }
}
