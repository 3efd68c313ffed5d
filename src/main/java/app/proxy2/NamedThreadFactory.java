/*
 * Creates named threads; kind chooses both the naming scheme and the number the counter starts
 * from.
 */
package app.proxy2;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.jvm.internal.Intrinsics;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;
    public final AtomicInteger counter;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
        // Kind 1 counts from 0 and every other kind counts from 1, so kind 1 yields
        // arch_disk_io_0, then arch_disk_io_1.
        switch (kind) {
            case 1:
                this.counter = new AtomicInteger(0);
                break;
            default:
                this.counter = new AtomicInteger(1);
                break;
        }
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            // Kind 0 names threads from the vpn-dns-query-worker- prefix and the counter, and any
            // other kind uses arch_disk_io_; getAndIncrement keeps numbers distinct across
            // threads.
            case 0:
                Intrinsics.checkNotNullParameter(runnable, "runnable");
                return new Thread(runnable, util.HashUtil.numbered(this.counter.getAndIncrement(), "vpn-dns-query-worker-"));
            default:
                Thread thread = new Thread(runnable);
                thread.setName("arch_disk_io_" + this.counter.getAndIncrement());
                return thread;
        }
    }
}
