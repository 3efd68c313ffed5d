/*
 * Wraps a callback so it runs at most once: the first close() flips the atomic flag and invokes
 * the task, and every later or concurrent close() returns without doing anything.
 */
package app.proxy2;

import java.io.Closeable;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

public final class OnceCloseable implements Closeable {
    public final StreamPumpTask onClose;
    public final AtomicBoolean closed;

    public OnceCloseable(ProxySessionDescriptor descriptor, Socket socketRef, StreamPumpTask onClose) {
        this.onClose = onClose;
        this.closed = new AtomicBoolean(false);
    }

    @Override
    public final void close() {
        if (!this.closed.compareAndSet(false, true)) {
            return;
        }
        this.onClose.invoke();
    }
}
