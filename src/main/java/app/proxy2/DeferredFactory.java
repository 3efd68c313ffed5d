package app.proxy2;

import kotlin.jvm.functions.Function0;

public final class DeferredFactory implements Function0 {
    public final int kind;
    public final ProxyServer server;

    /**
     * Builds a new initializer for the server on each call: kind 0 gives ProxyChannelInitializer,
     * any other kind Socks5ChannelInitializer.
     */
    public DeferredFactory(ProxyServer proxyServer, int kind) {
        this.kind = kind;
        this.server = proxyServer;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return new ProxyChannelInitializer(this.server);
            default:
                return new Socks5ChannelInitializer(this.server);
        }
    }
}
