package app.proxy2;

import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.io.IOException;

// Kind 0 releases an active-connection slot, kind 1 closes a transport, other kinds do nothing.
public final class ProxyCleanupListener implements GenericFutureListener {
    public final int kind;
    public final Object payload;

    public ProxyCleanupListener(Object source, int kind) {
        this.kind = kind;
        this.payload = source;
    }

    @Override
    public final void operationComplete(Future future) throws IOException {
        // Kind 0 decrements activeConnections once per completed future, so it must be attached
        // exactly once per counted connection.
        switch (kind) {
            case 0 -> {
                ((ProxyServer) payload).activeConnections.decrementAndGet();
            }
            case 1 -> ((ProxyTransport) payload).close();
            default -> {
            }
        }
    }
}
