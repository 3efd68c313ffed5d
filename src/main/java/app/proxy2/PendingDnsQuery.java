/*
 * Tracks one outstanding DNS query by transaction id, source port, host and server address. It
 * carries a single-use latch and a volatile answer slot, so one thread can store the reply bytes
 * and release the latch for a thread waiting on that query.
 */
package app.proxy2;

import kotlin.jvm.internal.Intrinsics;
import util.HashUtil;

import java.util.concurrent.CountDownLatch;

public final class PendingDnsQuery {

    public final int txId;
    public final int sourcePort;
    public final String host;
    public final String serverIp;
    /**
     * Count of 1, so a single countDown releases every waiter, and the latch cannot be reset for
     * reuse.
     */
    public final CountDownLatch responseLatch;
    /**
     * Volatile so a thread that reads it after the latch opens sees the bytes stored by the thread
     * that answered.
     */
    public volatile byte[] answer;

    public PendingDnsQuery(int txId, int sourcePort, String host, String serverIp) {
        // Only serverIp is null-checked; host may be null and equals handles that.
        Intrinsics.checkNotNullParameter(serverIp, "serverIp");
        this.txId = txId;
        this.sourcePort = sourcePort;
        this.host = host;
        this.serverIp = serverIp;
        responseLatch = new CountDownLatch(1);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof PendingDnsQuery)) {
            return false;
        }

        PendingDnsQuery pendingDnsQuery = (PendingDnsQuery)obj;
        // Equality ignores the latch and the answer, so a query matches its key even after it has
        // been answered.
        if (txId != pendingDnsQuery.txId) {
            return false;
        }

        if (sourcePort != pendingDnsQuery.sourcePort) {
            return false;
        }

        if (!Intrinsics.areEqual(host, pendingDnsQuery.host)) {
            return false;
        }

        if (!Intrinsics.areEqual(serverIp, pendingDnsQuery.serverIp)) {
            return false;
        }

        return true;
    }

    @Override
    public final int hashCode() {
        return serverIp.hashCode() + HashUtil.hashCombine(host, HashUtil.hashInt(sourcePort, Integer.hashCode(txId) * 31, 31), 31);
    }

    @Override
    public final String toString() {
        return HashUtil.startWithPair(txId, sourcePort, "PendingDnsQuery(txId=", ", sourcePort=", ", host=")
            + host + ", serverIp=" + serverIp + ")";
    }
}
