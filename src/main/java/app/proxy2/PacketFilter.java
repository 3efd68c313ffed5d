package app.proxy2;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Pending state of the proxy-only DNS resolver: the queries waiting for a reply, keyed by
 * transaction id, source port and server address, and the source port of the last query.
 * ProxyTunnelService.interceptInbound claims the replies that match.
 */
public final class PacketFilter {
    public final ConcurrentHashMap<String, PendingDnsQuery> pending = new ConcurrentHashMap<>();
    // The first query takes port 32000; PortCycler wraps to 32000 after 65000.
    public final AtomicInteger lastSourcePort = new AtomicInteger(31999);

    public static String key(int txId, int sourcePort, String serverIp) {
        return txId + "/" + sourcePort + "/" + serverIp;
    }

    public final int nextSourcePort() {
        return lastSourcePort.updateAndGet(new PortCycler());
    }
}
