package app.proxy2;

import java.util.concurrent.atomic.AtomicInteger;

import kotlin.jvm.functions.Function2;

/**
 * Transport provider of proxy-only mode: each target gets a RelaySession over the native stack.
 */
public final class RelaySessionProvider implements ProxyTransportProvider {
    public final AtomicInteger nextSessionId = new AtomicInteger(1);
    public final Function2<Integer, String, ?> logger;

    public RelaySessionProvider(Function2<Integer, String, ?> logger) {
        this.logger = logger;
    }

    @Override
    public ProxyTransport createTransport(ProxyConnectRequest target) {
        return new RelaySession(new ProxySessionDescriptor(nextSessionId.getAndIncrement(), target, System.currentTimeMillis()), logger);
    }
}
