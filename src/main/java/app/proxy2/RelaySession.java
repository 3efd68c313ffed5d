/*
 * Carries one proxied TCP connection through the native stack by way of a numeric handle. open
 * resolves the target to IPv4 through ProxyTunnelService.resolveIpv4, opens the native connection
 * and stores the handle. readStream and writeStream then move chunks through that handle. serve
 * pumps a blocking client: the calling thread copies client input to the remote while a second
 * daemon thread runs ConnectionTask. The closed flag, the handle and the per-direction close
 * reasons are shared by these threads, and close acts only on the first call, closing the handle
 * and logging the reasons.
 */
package app.proxy2;

import android.util.Log;

import io.github.evokelektrique.tunnelforge.ProxyTunnelService;
import io.github.evokelektrique.tunnelforge.VpnBridge;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.functions.Function2;

/**
 * A proxy transport over one TCP connection of the native network stack. open(timeoutMs) opens
 * it, waiting at most that long; the stream calls and serve move bytes through the native handle.
 */
public final class RelaySession implements ProxyTransport {
    public final ProxySessionDescriptor session;
    public final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Zero means not opened yet; open stores the positive native handle here.
     */
    public final AtomicLong tcpHandle = new AtomicLong(0);
    private final Function2<Integer, String, ?> logger;
    private final Map<String, RelayCloseReason> closeReasons = new ConcurrentHashMap<>();
    private volatile ProxyTransportHandler handler;

    public RelaySession(ProxySessionDescriptor session, Function2<Integer, String, ?> logger) {
        this.session = session;
        this.logger = logger;
    }

    @Override
    public void open(long timeoutMs) throws IOException {
        // Makes a repeated open a no-op once a handle exists.
        if (tcpHandle.get() != 0) {
            return;
        }
        ProxyConnectRequest request = session.request;
        String target = request.host + ":" + request.port;
        // Names go through the proxy tunnel's UDP-only resolver; an IPv4 literal stands for itself.
        Object resolved = ProxyTunnelService.resolveIpv4(request.host);
        if (!(resolved instanceof ResolveSuccess)) {
            throw new ProxyTransportException(ProxyErrorCode.dnsFailed, "Could not resolve " + target + ": " + resolved + ".", null);
        }
        // The timeout is clamped to the int range: Long.MAX_VALUE becomes 2147483647 ms.
        long handle = VpnBridge.nativeGvisorTcpOpen(((ResolveSuccess) resolved).resolvedIpv4, request.port, (int) Math.min(timeoutMs, Integer.MAX_VALUE));
        // A handle of 0 counts as a failure as well and falls to upstreamConnectFailed.
        if (handle <= 0) {
            // The native open answers a handle, or -1 timeout, -3 unknown host, -4 no route,
            // anything else a refused or failed connect.
            ProxyErrorCode code = switch ((int) handle) {
                case -1 -> ProxyErrorCode.upstreamTimeout;
                case -3 -> ProxyErrorCode.dnsFailed;
                case -4 -> ProxyErrorCode.networkUnreachable;
                default -> ProxyErrorCode.upstreamConnectFailed;
            };
            throw new ProxyTransportException(code, "Upstream open to " + target + " failed: " + code + " (rc=" + handle + ").", null);
        }
        tcpHandle.set(handle);
        // If close ran before the handle was stored, it found 0 and closed nothing, so the fresh
        // handle is closed here and the open fails as clientAborted.
        if (closed.get()) {
            VpnBridge.nativeGvisorTcpClose(handle);
            throw new ProxyTransportException(ProxyErrorCode.clientAborted, "Session closed locally while opening " + target + ".", null);
        }
    }

    @Override
    public ProxySessionDescriptor getSession() {
        return session;
    }

    @Override
    public void setHandler(ProxyTransportHandler handler) {
        this.handler = handler;
    }

    /** Next chunk from the remote side; null once it ended or the session closed. */
    @Override
    public byte[] readStream() throws IOException {
        try {
            while (!closed.get()) {
                // A null chunk means no data arrived within the 1000 ms wait, so the loop checks
                // the closed flag again; an empty array marks the remote end of stream.
                byte[] chunk = VpnBridge.nativeGvisorTcpRead(tcpHandle.get(), 8192, 1000);
                if (chunk != null) {
                    if (chunk.length == 0) {
                        onRemoteEof();
                        return null;
                    }
                    return chunk;
                }
            }
            return null;
        } catch (IOException e) {
            // After a local close, a failing read is treated as an ordinary end and not recorded.
            if (closed.get()) {
                return null;
            }
            recordClose(NetworkUtils.classifyIoError(e, false), "remote->client", e);
            throw e;
        }
    }

    @Override
    public void writeStream(byte[] data) throws IOException {
        try {
            VpnBridge.nativeGvisorTcpWrite(tcpHandle.get(), data);
        } catch (IOException e) {
            // Once the session is closed, a failing write is recorded as sessionClosedLocally
            // rather than classified.
            recordClose(closed.get() ? RelayCloseReason.sessionClosedLocally : NetworkUtils.classifyIoError(e, true), "client->remote", e);
            throw e;
        }
    }

    /** Relays a blocking client until both directions end; the first stored error is thrown. */
    @Override
    public void serve(ProxyClientConnection connection) throws IOException {
        // Shared with the task, and compareAndSet keeps only the first error stored.
        AtomicReference<IOException> error = new AtomicReference<>();
        Thread remoteToClient = new Thread(new ConnectionTask(this, connection, error, 0), "relay-remote-" + session.sessionId);
        remoteToClient.setDaemon(true);
        remoteToClient.start();
        try {
            InputStream input = connection.input;
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) >= 0) {
                // The buffer is reused, so only the bytes read are copied: a read of 300 bytes
                // sends a 300-byte array.
                writeStream(java.util.Arrays.copyOf(buffer, n));
            }
            recordClose(RelayCloseReason.cleanEof, "client->remote", null);
            // Waits for the other direction only after a clean client end of stream.
            remoteToClient.join();
        } catch (IOException e) {
            error.compareAndSet(null, e);
            // Sets the closed flag, so the other thread's read loop ends within about one read
            // wait.
            close();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            close();
        }
        if (error.get() != null) {
            throw error.get();
        }
    }

    public void onRemoteEof() {
        recordClose(RelayCloseReason.cleanEof, "remote->client", null);
    }

    /** Keeps the first reason seen for each direction, for the close log. */
    public void recordClose(RelayCloseReason reason, String direction, IOException error) {
        // Later reasons for a direction that already has one are ignored.
        closeReasons.putIfAbsent(direction, reason);
    }

    @Override
    public void close() {
        // Only the first caller closes the handle and logs; later calls return at once.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        long handle = tcpHandle.get();
        if (handle > 0) {
            VpnBridge.nativeGvisorTcpClose(handle);
        }
        // A direction with no recorded reason is logged as sessionClosedLocally.
        logger.invoke(Log.DEBUG, "relay close sid=" + session.sessionId + " target=" + session.request.host + ":" + session.request.port
            + " remote->client=" + closeReasons.getOrDefault("remote->client", RelayCloseReason.sessionClosedLocally)
            + " client->remote=" + closeReasons.getOrDefault("client->remote", RelayCloseReason.sessionClosedLocally));
    }
}
