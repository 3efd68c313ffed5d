/*
 * Prepares every accepted client socket for the proxy server. It counts the connection in the
 * server's active and total counters, registers a cleanup listener on channel close, and builds
 * the HTTP pipeline.
 */
package app.proxy2;

import kotlin.jvm.internal.Intrinsics;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;

public final class ProxyChannelInitializer extends ChannelInitializer<SocketChannel> {

    public final ProxyServer server;

    public ProxyChannelInitializer(ProxyServer proxyServer) {
        server = proxyServer;
    }

    @Override
    public final void initChannel(SocketChannel socketChannel) {
        Intrinsics.checkNotNullParameter(socketChannel, "ch");
        ProxyServer proxyServer = server;
        // Both counters go up before the close listener is attached.
        proxyServer.activeConnections.incrementAndGet();
        proxyServer.totalConnections.incrementAndGet();
        socketChannel.closeFuture().addListener(new ProxyCleanupListener(proxyServer, 0));
        // Order matters: the codec decodes bytes into HTTP parts, and the aggregator then joins
        // them into full messages, with bodies of at most 16384 bytes, before the proxy handler
        // sees a request.
        socketChannel.pipeline()
            .addLast("http-codec", new HttpServerCodec())
            .addLast("http-aggregator", new HttpObjectAggregator(16384))
            .addLast("proxy-frontend-handler", new HttpProxyHandler(proxyServer, 0));
    }
}
