/*
 * Sends the client its connect reply once the tunnel session is ready, but first checks that the
 * client channel is still open. If the client is gone, it closes the tunnel and logs the
 * abandonment with the session id and target instead of replying. Otherwise, it writes the reply
 * matching the client's protocol and attaches a ProxyConnectListener to that write. Any throwable
 * raised inside run, checked ones included, leaves the method unchanged and unwrapped.
 */
package app.proxy2;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.socksx.v5.DefaultSocks5CommandResponse;
import io.netty.handler.codec.socksx.v5.Socks5AddressType;
import io.netty.handler.codec.socksx.v5.Socks5CommandStatus;

import java.nio.charset.StandardCharsets;

/**
 * Sends the client the success reply for a connect request. HTTP CONNECT gets a 200 line and
 * anything else gets a SOCKS5 success reply. ProxyConnectListener handles what follows once the
 * write completes.
 */
public final class HttpConnectTask implements Runnable {
    public final ChannelHandlerContext clientContext;
    public final ProxyTransport session;
    public final ProxyServer logger;
    public final ProxyConnectRequest target;
    public final boolean httpConnect;

    public HttpConnectTask(ChannelHandlerContext clientContext, ProxyTransport session, ProxyServer logger,
            ProxyConnectRequest target, boolean httpConnect) {
        this.clientContext = clientContext;
        this.session = session;
        this.logger = logger;
        this.target = target;
        this.httpConnect = httpConnect;
    }

    @Override
    public final void run() {
        try {
            ChannelHandlerContext client = this.clientContext;
            ProxyTransport tunnel = this.session;
            ProxyServer logger = this.logger;
            ProxyConnectRequest target = this.target;
            boolean httpConnect = this.httpConnect;

            // Checked before any write, so no reply is sent to a closed client; the tunnel is
            // closed first and only then logged.
            if (!client.channel().isActive()) {
                tunnel.close();
                StringBuilder sb = new StringBuilder("netty proxy connect abandoned proto=");
                sb.append(target.protocol);
                sb.append(" sid=");
                sb.append(tunnel.getSession().sessionId);
                sb.append(" target=");
                sb.append(target.host);
                sb.append(":");
                sb.append(target.port);
                sb.append(" reason=clientChannelInactive ");
                sb.append(logger.summary());
                logger.log(sb.toString());
                return;
            }

            ChannelFuture responseFuture;
            if (httpConnect) {
                // prepareForTunnel is called only on the HTTP path, and always before the 200 line
                // is written.
                ProxyServer.prepareForTunnel(client, httpConnect);
                responseFuture = client.writeAndFlush(Unpooled.copiedBuffer("HTTP/1.1 200 Connection Established\r\n\r\n", StandardCharsets.US_ASCII));
            } else {
                // The SOCKS5 reply reports success with the IPv4 address type and no bound address
                // given.
                responseFuture = client.writeAndFlush(new DefaultSocks5CommandResponse(Socks5CommandStatus.SUCCESS, Socks5AddressType.IPv4));
            }

            // The listener is added after the write starts; Netty still calls it if the write has
            // already completed by then.
            responseFuture.addListener(new ProxyConnectListener(client, tunnel, logger, target, httpConnect));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions unchanged from a method that cannot declare them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so no check runs and the original throwable is thrown as is.
        // The RuntimeException return type lets callers write throw rethrow(x) so the compiler
        // treats the path as ended, though this method never returns normally.
        throw (T) thrown;
    }
}
