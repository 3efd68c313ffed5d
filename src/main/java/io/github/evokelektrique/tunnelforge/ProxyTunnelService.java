/*
 * Runs a local HTTP and SOCKS5 proxy whose traffic crosses the native tunnel, and resolves proxy
 * targets through that tunnel. startTunnel claims the native engine, starts the native tunnel
 * thread, waits for the packet bridge, starts the inbound and outbound pumps, picks a port pair
 * and starts the ProxyServer. stopTunnel undoes these steps under the same lock. resolveIpv4
 * registers a PendingDnsQuery in the filter's pending map, queues a hand-built UDP query through
 * the bridge and waits on its latch. interceptInbound claims the matching reply packet and
 * releases that latch. Resolution reaches the running session through the static instance.
 */
package io.github.evokelektrique.tunnelforge;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import app.proxy2.BinaryFunctionSwitch;
import app.proxy2.DnsServerUtils;
import app.proxy2.MappingFunction;
import app.proxy2.NativeShareHandler;
import app.proxy2.NativeTunnelOwner;
import app.proxy2.NetworkUtils;
import app.proxy2.PacketBridge;
import app.proxy2.PacketFilter;
import app.proxy2.ParsedDnsResponse;
import app.proxy2.ParsedIpv4Packet;
import app.proxy2.ParsedTcpSegment;
import app.proxy2.ParsedUdpDatagram;
import app.proxy2.PendingDnsQuery;
import app.proxy2.Protocol;
import app.proxy2.ProxyEngineHolder;
import app.proxy2.ProxyExposureInfo;
import app.proxy2.ProxyPortPicker;
import app.proxy2.ProxyPortSelection;
import app.proxy2.ProxyRuntimeConfig;
import app.proxy2.ProxyServer;
import app.proxy2.ProxyTunnelStateReporter;
import app.proxy2.RelaySessionProvider;
import app.proxy2.ResolveSuccess;
import app.proxy2.RetryableFailure;
import app.proxy2.TerminalFailure;
import app.proxy2.TunnelLogger;
import app.proxy2.TunnelLog;
import app.proxy2.TunnelUtils;
import app.proxy2.TunnelWorker;
import app.proxy2.UpstreamServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function2;

/**
 * Proxy-only mode: the native engine's tunnel carries the traffic of a local HTTP and SOCKS5
 * proxy, through the user-space network stack. The start Intent carries httpPort, socksPort,
 * allowLanConnections, suppressUpstreamHttpErrors and the dnsServerN extras; the names that proxy
 * targets use are resolved over DNS-over-UDP packets through the tunnel.
 */
public final class ProxyTunnelService extends Service {
    /**
     * Set in onCreate and cleared in onDestroy. resolveIpv4 reads it to reach the running session.
     */
    public static volatile ProxyTunnelService instance;

    static final String TAG = "ProxyTunnelService";
    // The user-space stack's own address, the source of the resolver's query packets.
    static final String STACK_ADDRESS = "198.18.0.1";
    /**
     * How long each query waits for its reply before the attempt counts as a retryable timeout.
     */
    static final long DNS_TIMEOUT_MS = 3000L;
    static final String MODE = "proxyTunnel";

    /**
     * Cleared only once a start has claimed the engine, and set again as soon as stopTunnel
     * begins. The native thread reads it to tell a stop apart from a failure. resolveIpv4 refuses
     * to query while it is set.
     */
    public volatile boolean stopped = true;
    // The settings of the running proxy (the ports actually bound), null while none runs.
    public volatile ProxyRuntimeConfig activeConfig;

    /**
     * Guards the whole start and stop sequences, so they never interleave and owner, threads and
     * server change together.
     */
    private final Object sessionLock = new Object();
    /**
     * Invoked with an android.util.Log priority and a message.
     */
    private final Function2 logger = new BinaryFunctionSwitch(4);
    /**
     * The attempt of the current or last session. reportTerminalState compares against it so that
     * it stops only its own attempt.
     */
    private volatile String attemptId = "";
    /**
     * Stays set from a successful engine acquire until stopTunnel releases it, even after a failed
     * start. stopTunnel returns at once while it is null.
     */
    private NativeTunnelOwner owner;
    private volatile PacketFilter filter;
    private volatile PacketBridge bridge;
    private Thread nativeThread;
    private Thread inboundPump;
    private Thread outboundPump;
    private ProxyServer server;
    /**
     * Starts empty, so resolveIpv4 answers "No DNS server is configured." until a start fills it.
     */
    private volatile List<UpstreamServer> dnsServers = java.util.Collections.emptyList();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart by the system (no Intent) has no settings, so the service ends instead.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        startTunnel(intent);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopTunnel("service destroyed");
        // Clears the static field only while it still refers to this service.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private void startTunnel(Intent intent) {
        // Any previous session is torn down first, so the engine is free for the new owner.
        stopTunnel("restart");
        String attempt = intent.getStringExtra("attemptId");
        if (attempt == null) {
            // Without an attemptId extra, the current time in base 36 becomes the id that tags
            // logs and state events.
            attempt = Long.toString(System.currentTimeMillis(), 36);
        }
        int httpPort = intent.getIntExtra("httpPort", 0);
        int socksPort = intent.getIntExtra("socksPort", 0);
        boolean allowLan = intent.getBooleanExtra("allowLanConnections", false);
        boolean suppressErrors = intent.getBooleanExtra("suppressUpstreamHttpErrors", false);
        ProxyTunnelStateReporter reporter = new ProxyTunnelStateReporter(this);
        String prefix = TunnelLog.formatAttempt(attempt);
        NetworkUtils.logRuntimeInfo(this, TAG, prefix, "proxy");
        logger.invoke(Log.INFO, prefix + "proxy tunnel start httpPort=" + httpPort + " socksPort=" + socksPort + " allowLan=" + allowLan + " suppressUpstreamHttpErrors=" + suppressErrors);
        NativeTunnelOwner nextOwner = new NativeTunnelOwner("proxy", attempt);
        // If another owner holds the engine, the start ends here with a failed report, before any
        // field of this service changes.
        if (!NativeShareHandler.acquireNativeOwner(ProxyEngineHolder.engine, nextOwner, "proxy tunnel start")) {
            reporter.invoke(attempt, "failed", "native engine is busy");
            return;
        }
        synchronized (sessionLock) {
            owner = nextOwner;
            attemptId = attempt;
            // Cleared before the native thread starts, so an early exit of that thread reports a
            // failure instead of passing for a stop.
            stopped = false;
            try {
                dnsServers = DnsServerUtils.resolveServers(TunnelUtils.dnsServersFromIntent(intent));
                filter = new PacketFilter();
                bridge = new PacketBridge();
                String tag = attempt;
                nativeThread = new Thread(() -> {
                    int rc = VpnBridge.nativeRunProxyTunnel();
                    if (!stopped) {
                        reporter.invoke(tag, "failed", "native proxy tunnel exited rc=" + rc);
                    }
                }, "proxy-native-tunnel");
                nativeThread.start();
                // The pumps and the proxy start only once the bridge is active. Otherwise the
                // catch below reports the failure.
                if (!bridge.awaitBridgeActive()) {
                    throw new IOException("native proxy packet bridge did not become active");
                }
                inboundPump = new Thread(new TunnelWorker(this, nativeThread, filter, attempt, 4), "proxy-gvisor-inbound");
                outboundPump = new Thread(new TunnelWorker(this, nativeThread, attempt, bridge, 5), "proxy-gvisor-outbound");
                inboundPump.start();
                outboundPump.start();
                ProxyExposureInfo exposure = TunnelLog.createExposureInfo(httpPort, socksPort, allowLan, null, true);
                ProxyPortSelection ports = ProxyPortPicker.pickPortPair(httpPort, socksPort, exposure.getBindAddresses());
                if (ports == null) {
                    throw new IOException("no free proxy port pair");
                }
                // The config and its exposure carry the picked ports, which need not equal the
                // requested ones.
                ProxyRuntimeConfig config = new ProxyRuntimeConfig(true, ports.httpPort, true, ports.socksPort, allowLan, null, suppressErrors,
                        ProxyExposureInfo.withPorts(exposure, ports.httpPort, ports.socksPort));
                server = new ProxyServer(config, new RelaySessionProvider(new TunnelLogger(attempt, 1)), new TunnelLogger(attempt, 0));
                server.start();
                // Published only after server.start returns, so a non-null activeConfig always
                // belongs to a started server.
                activeConfig = config;
                String endpoints = config.exposure.describeEndpoints(true, true);
                logger.invoke(Log.INFO, prefix + "proxy tunnel connected " + endpoints + (ports.randomFallbackUsed ? " randomFallbackUsed=true" : ""));
                VpnTunnelEvents.emitState(NetworkUtils.buildTunnelEventFields("connected", endpoints, attempt, MODE, config.exposure));
                return;
            } catch (Exception e) {
                // Exceptions without a message are reported by their class name.
                String detail = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                reporter.invoke(attempt, "failed", detail);
            }
        }
    }

    /**
     * Ends the running session: the proxy, the pumps and the native tunnel stop and the engine is
     * released. Also the stop action of the engine's owner lock.
     */
    public void stopTunnel() {
        stopTunnel("native owner stop");
        stopSelf();
    }

    private void stopTunnel(String reason) {
        synchronized (sessionLock) {
            if (owner == null) {
                return;
            }
            // Set first, so the native thread exiting because of this stop does not report a
            // failure.
            stopped = true;
            activeConfig = null;
            if (server != null) {
                server.stop();
                server = null;
            }
            if (bridge != null) {
                bridge.stop();
            }
            VpnBridge.nativeStopProxyTunnel();
            // Each join waits at most two seconds. The current thread is skipped, because joining
            // itself would always wait out the full timeout.
            for (Thread thread : new Thread[] {nativeThread, inboundPump, outboundPump}) {
                if (thread != null && thread != Thread.currentThread()) {
                    try {
                        thread.join(2000L);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            nativeThread = inboundPump = outboundPump = null;
            // The engine is released only after every thread has been joined or its wait has timed
            // out.
            ProxyEngineHolder.engine.releaseNativeOwner(owner, reason);
            owner = null;
            logger.invoke(Log.INFO, TunnelLog.formatAttempt(attemptId) + "proxy tunnel stopped reason=" + reason);
            VpnTunnelEvents.emitState(NetworkUtils.buildTunnelEventFields("disconnected", reason, attemptId, MODE, null));
        }
    }

    /** Logs a state that ends the attempt; the session of that attempt stops. */
    public void reportTerminalState(String attemptId, String state, String detail) {
        logger.invoke(Log.ERROR, TunnelLog.formatAttempt(attemptId) + "proxy tunnel terminal state=" + state + " detail=" + detail);
        VpnTunnelEvents.emitState(NetworkUtils.buildTunnelEventFields(state, detail, attemptId, MODE, null));
        // A report for any other attempt is only logged and emitted; it does not stop the current
        // session.
        if (attemptId.equals(this.attemptId)) {
            stopTunnel("terminal state " + state);
            stopSelf();
        }
    }

    /**
     * Resolves host to an IPv4 address through the running tunnel: ResolveSuccess,
     * RetryableFailure or TerminalFailure. An IPv4 literal stands for itself.
     */
    public static Object resolveIpv4(String host) {
        if (host.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            return new ResolveSuccess(host);
        }
        ProxyTunnelService service = instance;
        if (service == null || service.stopped) {
            return new RetryableFailure("Proxy tunnel is not running.");
        }
        // This result stands when the server list is empty. Otherwise the result of the last
        // server tried is returned.
        Object result = new RetryableFailure("No DNS server is configured.");
        for (UpstreamServer server : service.dnsServers) {
            // Only DNS-over-UDP servers are queried. For any other server MappingFunction(17) is
            // invoked, and an exception it throws becomes the current result, which a later server
            // can still replace.
            if (server.protocol != Protocol.dnsOverUdp) {
                try {
                    new MappingFunction(17).invoke(server);
                } catch (Exception e) {
                    result = new TerminalFailure(e.getMessage());
                }
                continue;
            }
            result = service.query(server, host);
            // A success or terminal failure ends the loop; a retryable failure moves on to the
            // next server.
            if (!(result instanceof RetryableFailure)) {
                return result;
            }
        }
        return result;
    }

    private Object query(UpstreamServer server, String host) {
        PacketFilter filter = this.filter;
        // A random id from 0 to 65535. Together with the source port and the server IP it
        // identifies the reply.
        int txId = ThreadLocalRandom.current().nextInt(65536);
        PendingDnsQuery query = new PendingDnsQuery(txId, filter.nextSourcePort(), host, server.resolvedIpv4);
        String key = PacketFilter.key(query.txId, query.sourcePort, query.serverIp);
        String where = " host=" + host + " server=" + server.resolvedIpv4 + ":" + server.port();
        // Registered before the packet is queued, so even a reply that arrives at once finds its
        // entry.
        filter.pending.put(key, query);
        try {
            byte[] packet = NetworkUtils.buildUdpPacket(STACK_ADDRESS, server.resolvedIpv4, query.sourcePort, server.port(), buildQuery(txId, host));
            if (!bridge.queueOutbound(packet)) {
                return new RetryableFailure("DNS query could not be queued." + where);
            }
            // interceptInbound stores the reply and counts the latch down. If the 3000 ms limit
            // comes first, the result is a retryable timeout.
            if (!query.responseLatch.await(DNS_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                return new RetryableFailure("DNS query timed out." + where);
            }
            ParsedDnsResponse response = parseResponse(query.answer);
            if (response.answerIpv4 != null) {
                return new ResolveSuccess(response.answerIpv4);
            }
            return response.terminalFailure ? new TerminalFailure(response.failureMessage + where) : new RetryableFailure(response.failureMessage + where);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new RetryableFailure("DNS query interrupted." + where);
        } catch (Exception e) {
            // An invalid name or server address: no retry can help.
            return new TerminalFailure(e.getMessage() + where);
        } finally {
            // Removes the entry only if it still maps to this query, so a reply arriving after the
            // timeout is not claimed.
            filter.pending.remove(key, query);
        }
    }

    static byte[] buildQuery(int txId, String host) {
        // The initial size leaves room for the 12-byte header, the 5 closing bytes and the name.
        ByteArrayOutputStream out = new ByteArrayOutputStream(32 + host.length());
        // Header: id, flags with recursion desired, one question.
        out.writeBytes(new byte[] {(byte) (txId >> 8), (byte) txId, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        // Each label is written as a length byte followed by its bytes, so "a.bc" becomes 1 'a' 2
        // 'b' 'c'. A trailing dot yields no label because split drops trailing empty strings. An
        // empty label, as in "a..b", ".a" or "", throws, and so does one over 63 bytes. query
        // turns that into a terminal failure.
        for (String label : host.split("\\.")) {
            byte[] bytes = label.getBytes(StandardCharsets.US_ASCII);
            if (bytes.length == 0 || bytes.length > 63) {
                throw new IllegalArgumentException("Invalid DNS name.");
            }
            out.write(bytes.length);
            out.writeBytes(bytes);
        }
        // End of name, type A, class IN.
        out.writeBytes(new byte[] {0, 0, 1, 0, 1});
        return out.toByteArray();
    }

    static ParsedDnsResponse parseResponse(byte[] answer) {
        try {
            // The low four bits of header byte 3 are the response code. Code 3 is terminal; any
            // other non-zero code is retryable.
            int rcode = answer[3] & 0x0f;
            if (rcode == 3) {
                return new ParsedDnsResponse(null, "DNS name does not exist.", true, 1);
            }
            if (rcode != 0) {
                return new ParsedDnsResponse(null, "DNS server answered rcode=" + rcode + ".", false, 1);
            }
            int questions = u16(answer, 4);
            int answers = u16(answer, 6);
            int offset = 12;
            for (int i = 0; i < questions; i++) {
                // Each question is a name followed by 4 bytes of type and class.
                offset = skipName(answer, offset) + 4;
            }
            for (int i = 0; i < answers; i++) {
                offset = skipName(answer, offset);
                // After the name come type (2 bytes), class (2), TTL (4) and data length (2). So
                // the length is 8 bytes past the type, and once offset has moved past those 10
                // bytes, the class sits at offset - 8.
                int type = u16(answer, offset);
                int length = u16(answer, offset + 8);
                offset += 10;
                // The first record of type 1 and class 1 with exactly 4 data bytes wins. Any other
                // record is skipped by its data length.
                if (type == 1 && u16(answer, offset - 8) == 1 && length == 4) {
                    return new ParsedDnsResponse(InetAddress.getByAddress(Arrays.copyOfRange(answer, offset, offset + 4)).getHostAddress(), null, false, 6);
                }
                offset += length;
            }
            // A successful answer without such a record is a terminal failure, so no further
            // server is tried.
            return new ParsedDnsResponse(null, "DNS answer has no IPv4 address.", true, 1);
        } catch (IndexOutOfBoundsException | IOException e) {
            return new ParsedDnsResponse(null, "Malformed DNS response.", false, 1);
        }
    }

    private static int skipName(byte[] data, int offset) {
        while (true) {
            // A zero byte ends the name. A byte with its top two bits set starts a 2-byte
            // compression pointer, which also ends the name in place. Any other value is skipped
            // together with that many label bytes.
            int length = data[offset] & 0xff;
            if (length == 0) {
                return offset + 1;
            }
            if ((length & 0xc0) == 0xc0) {
                return offset + 2;
            }
            offset += length + 1;
        }
    }

    /**
     * Reads a big-endian unsigned 16-bit value, from 0 to 65535.
     */
    private static int u16(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }

    /**
     * Claims a DNS reply that a pending resolver query waits for: the answer is stored and the
     * query's latch released. Other packets are left to the caller.
     */
    public static boolean interceptInbound(PacketFilter filter, byte[] packet) {
        ParsedIpv4Packet ip = NetworkUtils.parseIpv4Packet(packet);
        ParsedUdpDatagram udp = ip == null ? null : NetworkUtils.parseUdpHeader(packet, ip);
        // A payload shorter than the 12-byte DNS header cannot be a reply.
        if (udp == null || udp.payloadLength < 12) {
            return false;
        }
        int txId = u16(packet, udp.payloadOffset);
        // This key mirrors the one the query registered: the reply id, the port the reply is
        // addressed to (the query's source port) and the sender (the server IP). Removing the
        // entry claims it, so a duplicate reply finds nothing and goes back to the caller.
        PendingDnsQuery query = filter.pending.remove(PacketFilter.key(txId, udp.destinationPort, ip.sourceIp));
        if (query == null) {
            return false;
        }
        // Only the UDP payload is kept, starting at the DNS header, for parseResponse.
        query.answer = Arrays.copyOfRange(packet, udp.payloadOffset, udp.payloadOffset + udp.payloadLength);
        query.responseLatch.countDown();
        return true;
    }

    /** Writes one verbose trace line for a packet crossing the bridge in direction dir. */
    public static void tracePacket(String tag, String dir, byte[] packet) {
        ParsedIpv4Packet ip = NetworkUtils.parseIpv4Packet(packet);
        StringBuilder line = new StringBuilder(TunnelLog.formatAttempt(tag)).append("packet dir=").append(dir).append(" len=").append(packet.length);
        if (ip == null) {
            Log.v(TAG, line.append(" not IPv4").toString());
            return;
        }
        line.append(' ').append(ip.sourceIp).append(" -> ").append(ip.destinationIp).append(" proto=").append(ip.protocol);
        ParsedUdpDatagram udp = NetworkUtils.parseUdpHeader(packet, ip);
        if (udp != null) {
            line.append(" udp ").append(udp.sourcePort).append(" -> ").append(udp.destinationPort).append(" payload=").append(udp.payloadLength);
        } else if (ip.protocol == 6 && ip.totalLength >= ip.headerLength + 20) {
            int offset = ip.headerLength;
            // The high nibble of TCP header byte 12 counts 32-bit words, so 0x50 gives 5 * 4 = 20
            // bytes.
            int headerLength = ((packet[offset + 12] & 0xff) >> 4) * 4;
            line.append(' ').append(new ParsedTcpSegment(u16(packet, offset), u16(packet, offset + 2), NetworkUtils.readUint32(packet, offset + 4),
                    NetworkUtils.readUint32(packet, offset + 8), packet[offset + 13] & 0xff, u16(packet, offset + 14), headerLength,
                    offset + headerLength, ip.totalLength - offset - headerLength));
        }
        Log.v(TAG, line.toString());
    }
}
