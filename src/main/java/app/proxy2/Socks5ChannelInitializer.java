/*
 * For each accepted channel, counts it in the server's active and total connection counters,
 * registers a cleanup listener on its close future, and builds the SOCKS5 pipeline.
 */
package app.proxy2;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.handler.codec.socksx.v5.Socks5InitialRequestDecoder;
import io.netty.handler.codec.socksx.v5.Socks5ServerEncoder;

public final class Socks5ChannelInitializer extends ChannelInitializer {
    public final ProxyServer proxy;

    public Socks5ChannelInitializer(ProxyServer proxy) {
        this.proxy = proxy;
    }

    @Override
    public final void initChannel(Channel ch) {
        ProxyServer proxyServer = this.proxy;
        proxyServer.activeConnections.incrementAndGet();
        proxyServer.totalConnections.incrementAndGet();
        ch.closeFuture().addListener(new ProxyCleanupListener(proxyServer, 0));
        // The decoder must precede the frontend handler so that handler receives decoded requests;
        // the encoder sits first and still sees outbound replies heading toward the pipeline head.
        ch.pipeline().addLast("socks5-encoder", Socks5ServerEncoder.DEFAULT).addLast("socks5-initial-decoder", new Socks5InitialRequestDecoder()).addLast("proxy-frontend-handler", new HttpProxyHandler(proxyServer, 1));
    }
}
