/*
 * A Runnable whose integer kind picks one of several background jobs, using four untyped slots
 * whose meaning depends on that kind. Kind 0 pumps a TCP session's socket input to a proxy client.
 * Kind 1 opens a proxy transport for a Netty connect request and hands the outcome to the
 * channel's executor. Kind 2 writes client bytes to a tunnel. Kind 3 accepts sockets on a local
 * listener. Kinds 4 and 5 move packets between the native side and gVisor, and every other kind
 * reports an error on a result object. Anything that escapes run is rethrown unchanged.
 */
package app.proxy2;

import android.util.Log;

import io.github.evokelektrique.tunnelforge.ProxyTunnelService;
import io.github.evokelektrique.tunnelforge.VpnBridge;
import io.github.evokelektrique.tunnelforge.VpnTunnelEvents;
import io.netty.channel.ChannelHandlerContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class TunnelWorker implements Runnable {
    /**
     * Fixed per instance. The four-argument constructor always sets 3; the five-argument one takes
     * any value.
     */
    public final int kind;
    /**
     * target, source, handle and extra have no fixed type. run casts each to what its kind
     * expects, so a mismatched argument fails with ClassCastException once run starts.
     */
    public final Object target;
    public final Object source;
    public final Object handle;
    public final Object extra;

    /**
     * Listener constructor. It takes the runtime whose running flag controls the loop, the
     * ServerSocket to accept on, the name used as log prefix and passed to acceptClient, and the
     * handler given to each accepted client.
     */
    public TunnelWorker(LocalProxyRuntime target, ServerSocket source, String handle, kotlin.jvm.functions.Function1 handler) {
        kind = 3;
        this.target = target;
        this.source = source;
        this.handle = handle;
        extra = handler;
    }

    /**
     * General constructor. The order is target, source, handle, extra, then kind, and each
     * argument must match the casts in run for that kind.
     */
    public TunnelWorker(Object target, Object source, Object handle, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.source = source;
        this.handle = handle;
        this.extra = extra;
    }

    @Override
    public final void run() {
        // The outer catch passes every throwable on unchanged. Jobs that must keep running catch
        // their own errors inside.
        try {
            // kind selects which task this worker performs
            switch (this.kind) {
                case 0:
                    {
                        // Kind 0 slots: the session, the client connection, and an AtomicReference
                        // and AtomicBoolean that are passed through to pump untouched.
                        TcpSessionImpl session = (TcpSessionImpl) this.target;
                        ProxyClientConnection connection = (ProxyClientConnection) this.source;
                        AtomicReference handle = (AtomicReference) this.handle;
                        AtomicBoolean flag = (AtomicBoolean) this.extra;
                        // Bytes read from the session socket go to the client connection's output.
                        // The kind-0 SocketStreamCallable passed to pump half-closes the client
                        // socket's output when pump invokes it.
                        InputStream inputStream = session.socket.getInputStream();
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(inputStream, "getInputStream(...)");
                        session.pump(inputStream, connection.output, handle, flag, new SocketStreamCallable(session, connection, 0), connection.socket);
                        return;
                    }
                case 1:
                    {
                        // Kind 1 slots: the proxy server, which supplies logging, counters and the
                        // transport factory; the connect request; the pending-open handler for the
                        // client channel; and that channel's context.
                        ProxyServer logger = (ProxyServer) this.target;
                        ProxyConnectRequest target = (ProxyConnectRequest) this.source;
                        PendingOpenHandler session = (PendingOpenHandler) this.handle;
                        ChannelHandlerContext ctx = (ChannelHandlerContext) this.extra;
                        long startMillis = System.currentTimeMillis();
                        AtomicInteger pendingConnects = logger.pendingConnects;
                        // The counter is raised before logging, so the begin line counts this
                        // request. For example, with two opens already in flight, incrementAndGet
                        // returns 3 and the line shows pendingConnects=3.
                        int pendingNow = pendingConnects.incrementAndGet();
                        String protocol = target.protocol;
                        String host = target.host;
                        int port = target.port;
                        String sessionInfo = logger.summary();
                        StringBuilder builder = util.HashUtil.startWith("netty proxy open begin proto=", protocol, " target=", host, ":");
                        util.HashUtil.appendPair(builder, port, " pendingConnects=", pendingNow, " timeoutMs=60000 earlyConnect=true ");
                        logger.info(builder.append(sessionInfo).toString());
                        Throwable failure;
                        // decremented and decrementedInTry record whether this request's increment
                        // has been undone. Each path sets one of them to 1 around its
                        // decrementAndGet, so the cleanup code and the final guards lower the
                        // counter only once per request.
                        int decremented = 0;
                        openBlock:
                        {
                            int decrementedInTry = 0;
                            Object openedTransport = null;
                            ChannelHandlerContext ctxOpen = null;
                            PendingOpenHandler sessionOpen = null;
                            ProxyTransport transport = null;
                            ProxyServer loggerOpen = null;
                            ChannelHandlerContext ctxFail = null;
                            PendingOpenHandler sessionFail = null;
                            // These locals are assigned before any call that can throw, so the
                            // catch blocks below can reach the context, handler and logger even
                            // when the very first call fails.
                            try {
                                ctxOpen = ctx;
                                openedTransport = null;
                                sessionOpen = session;
                                decremented = 0;
                                loggerOpen = logger;
                                ctxFail = ctx;
                                sessionFail = session;
                                transport = null;
                                decrementedInTry = 0;
                                transport = logger.factory.createTransport(target);
                                openedTransport = transport;
                                // The transport is attached to the handler before open, so it is
                                // already recorded there while open waits or if it fails.
                                session.attachSession(transport);
                                RelaySession relaySession = (RelaySession) transport;
                                // Waits up to 60000 ms, the timeoutMs printed in the begin line.
                                // Failures arriving as IOException go to the first catch below;
                                // all others go to the second.
                                relaySession.open(60000L);
                                // Measured from the start of the task. For example, a start at
                                // 1000 and open returning at 1450 gives openMs=450.
                                long openMs = System.currentTimeMillis() - startMillis;
                                // The increment is undone as soon as open succeeds. From here on
                                // the catch paths only read the counter.
                                int pendingAfterDecrement = pendingConnects.decrementAndGet();
                                decremented = 1;
                                decrementedInTry = 1;
                                int sid = relaySession.session.sessionId;
                                ProxyTransport transportForTask = transport;
                                Object lock = session.lock;
                                Throwable syncError;
                                establishedBlock:
                                {
                                    ProxyServer loggerSync;
                                    int bufferedBytes;
                                    // pendingBytes is read while holding the handler's lock object
                                    // and is used only for the log line. The log and the
                                    // scheduling happen after the lock is released.
                                    synchronized (lock) {
                                        loggerSync = logger;
                                        try {
                                            bufferedBytes = session.pendingBytes;
                                        } catch (Throwable caught) {
                                            syncError = caught;
                                            break establishedBlock;
                                        }
                                    }
                                    loggerSync.info("netty proxy earlyConnectOpenEstablished proto=" + protocol + " sid=" + sid + " target=" + host + ":" + port + " openMs=" + openMs + " pendingConnects=" + pendingAfterDecrement + " bufferedBytes=" + bufferedBytes + " " + loggerSync.summary());
                                    // The rest of the success handling, with the opened transport,
                                    // runs as ConnectionTask action 1 on the channel's executor,
                                    // and this worker returns at once. If execute throws, the
                                    // unexpected-failure catch runs with decrementedInTry already
                                    // 1.
                                    ctx.executor().execute(new ConnectionTask(session, ctx, transportForTask, 1));
                                    return;
                                }
                                // An error while reading pendingBytes goes on to the
                                // unexpected-failure catch, which sees the counter as already
                                // lowered.
                                throw syncError;
                            } catch (IOException ioError) {
                                try {
                                    long openMs = System.currentTimeMillis() - startMillis;
                                    int pendingCount;
                                    // When the success path already decremented, the count is only
                                    // read. Otherwise decremented is set to 1 before
                                    // decrementAndGet, so a throw in the cleanup below does not
                                    // lower the counter a second time.
                                    if (decremented != 0) {
                                        pendingCount = pendingConnects.get();
                                    } else {
                                        decremented = 1;
                                        pendingCount = pendingConnects.decrementAndGet();
                                        decremented = 1;
                                    }
                                    // Only a transport that was actually created is closed. A
                                    // failure inside createTransport leaves openedTransport null.
                                    if (openedTransport != null) {
                                        ((RelaySession) openedTransport).close();
                                    }
                                    ProxyTransportException proxyError;
                                    // Only a ProxyTransportException carries an error code. Any
                                    // other IOException gets a null code, so it never counts as a
                                    // client abort.
                                    if (ioError instanceof ProxyTransportException) {
                                        proxyError = (ProxyTransportException) ioError;
                                    } else {
                                        proxyError = null;
                                    }
                                    ProxyErrorCode errorCode;
                                    if (proxyError != null) {
                                        errorCode = proxyError.code;
                                    } else {
                                        errorCode = null;
                                    }
                                    IOException ioCause = ioError;
                                    int clientAborted;
                                    if (errorCode == ProxyErrorCode.clientAborted) {
                                        clientAborted = 1;
                                    } else {
                                        clientAborted = 0;
                                    }
                                    String failureLog = "netty proxy earlyConnectOpenFailed proto=" + protocol
                                            + " target=" + host + ":" + port
                                            + " openMs=" + openMs
                                            + " pendingConnects=" + pendingCount
                                            + " reason=" + ProxyServer.describeError(ioCause)
                                            + " error=" + ioCause.getMessage()
                                            + " " + logger.summary();
                                    // a client abort is expected and not logged as a warning
                                    if (clientAborted == 0) {
                                        logger.warn(failureLog);
                                    }
                                    // The failure is reported on the channel executor through
                                    // ConnectionTask. This happens even for a client abort that
                                    // was not logged.
                                    ctxOpen.executor().execute(new ConnectionTask(sessionOpen, ctxOpen, logger, ioCause));
                                } catch (Throwable cleanupError) {
                                    failure = cleanupError;
                                    break openBlock;
                                }
                            } catch (Throwable unexpected) {
                                try {
                                    // Starts from decrementedInTry, which is 1 only after the
                                    // success path has lowered the counter, for example when
                                    // reading pendingBytes or scheduling the success task failed.
                                    decremented = decrementedInTry;
                                    long openMs = System.currentTimeMillis() - startMillis;
                                    int pendingCount;
                                    if (decrementedInTry != 0) {
                                        pendingCount = pendingConnects.get();
                                    } else {
                                        decremented = 1;
                                        pendingCount = pendingConnects.decrementAndGet();
                                        decrementedInTry = 1;
                                    }
                                    if (transport != null) {
                                        decremented = decrementedInTry;
                                        ((RelaySession) transport).close();
                                    }
                                    decremented = decrementedInTry;
                                    // Unlike the IOException path, every failure here is counted
                                    // in unexpectedFailures and logged as a warning with
                                    // reason=unexpected. A null message is replaced by the
                                    // exception's simple class name.
                                    loggerOpen.unexpectedFailures.incrementAndGet();
                                    String message = unexpected.getMessage();
                                    loggerOpen.warn("netty proxy earlyConnectOpenFailed proto=" + protocol
                                            + " target=" + host + ":" + port
                                            + " openMs=" + openMs
                                            + " pendingConnects=" + pendingCount
                                            + " reason=unexpected"
                                            + " error=" + (message == null ? unexpected.getClass().getSimpleName() : message)
                                            + " " + loggerOpen.summary());
                                    // Reported on the channel executor as ConnectionTask action 3,
                                    // carrying the throwable.
                                    ctxFail.executor().execute(new ConnectionTask(sessionFail, ctxFail, unexpected, 3));
                                } catch (Throwable cleanupError) {
                                    failure = cleanupError;
                                    break openBlock;
                                }
                            }
                            // Final guard after a catch block completes. It lowers the counter
                            // only if neither catch path recorded a decrement.
                            if (decremented == 0) {
                                pendingConnects.decrementAndGet();
                                return;
                            }
                            return;
                        }
                        // Reached when the cleanup itself threw. The counter is lowered if still
                        // needed, and the cleanup error is then thrown out of run.
                        if (decremented == 0) {
                            pendingConnects.decrementAndGet();
                        }
                        throw failure;
                    }
                // Kind 2 writes client bytes to the tunnel. On success it schedules ChannelActionTask
                // action 1 on the channel executor. On IOException it logs the session id and closes
                // the client.
                case 2:
                    {
                        ProxyFrontendHandler frontend = (ProxyFrontendHandler) this.target;
                        // The tunnel is read from the frontend once, so the write and the error
                        // message use the same instance.
                        ProxyTransport tunnel = frontend.tunnel;
                        byte[] bytes = (byte[]) this.source;
                        ChannelHandlerContext ctx = (ChannelHandlerContext) this.handle;
                        ProxyServer logger = (ProxyServer) this.extra;
                        try {
                            // The write runs on this worker's thread, not on the channel executor.
                            tunnel.writeStream(bytes);
                            ctx.executor().execute(new ChannelActionTask(ctx, 1));
                        } catch (IOException e) {
                            // Only IOException is handled here. Any other throwable reaches the
                            // outer catch and is rethrown without closing the client.
                            String s = "netty tunnel client->remote failed sid="
                                    + tunnel.getSession().sessionId + " error=" + e.getMessage();
                            logger.warn(s);
                            frontend.closeOnce(ctx);
                        }
                        return;
                    }
                case 3:
                    {
                        LocalProxyRuntime runtime = (LocalProxyRuntime) this.target;
                        // running is re-read on every pass and in the error paths, so clearing it
                        // both stops the loop and silences the warnings.
                        AtomicBoolean running = runtime.running;
                        ServerSocket source = (ServerSocket) this.source;
                        String handle = (String) this.handle;
                        kotlin.jvm.functions.Function1 handler = (kotlin.jvm.functions.Function1) this.extra;
                        try {
                            while (true) {
                                // Checked before each accept. A call already blocked in accept
                                // does not see the change until it returns or throws.
                                if (!running.get() || Thread.currentThread().isInterrupted()) {
                                    break;
                                }
                                try {
                                    Socket socket = source.accept();
                                    // Each accepted socket gets a 5000 ms read timeout before
                                    // acceptClient takes it. Reads on it then throw
                                    // SocketTimeoutException after 5 s without data instead of
                                    // blocking indefinitely.
                                    socket.setSoTimeout(5000);
                                    runtime.acceptClient(handle, socket, handler);
                                } catch (SocketException e) {
                                    break;
                                } catch (IOException e) {
                                    if (running.get()) {
                                        runtime.log(Log.WARN, handle + " accept error: " + e.getMessage());
                                    }
                                    return;
                                }
                            }
                        } catch (Throwable e) {
                            if (running.get()) {
                                runtime.log(Log.WARN, handle + " listener crash: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                            }
                        }
                        return;
                    }
                case 4:
                    {
                        // Kind 4 slots: the service; the pump thread, whose life bounds this loop;
                        // an optional PacketFilter; and the tag used in log prefixes.
                        ProxyTunnelService service = (ProxyTunnelService) this.target;
                        Thread pumpThread = (Thread) this.source;
                        PacketFilter route = (PacketFilter) this.handle;
                        String tag = (String) this.extra;
                        // Runs until the service stops, the pump thread dies or this thread is
                        // interrupted. All three are checked once per pass.
                        while (!service.stopped && pumpThread.isAlive() && !Thread.currentThread().isInterrupted()) {
                            try {
                                // Reads at most 65535 bytes, the largest IPv4 total length. A null
                                // or empty result is skipped and the loop polls again.
                                byte[] packet = VpnBridge.nativeReadProxyInboundPacket(65535);
                                if (packet != null && packet.length != 0) {
                                    // When a filter is set and interceptInbound returns true, the
                                    // packet counts as handled and is neither traced nor injected.
                                    if (route != null && ProxyTunnelService.interceptInbound(route, packet)) {
                                        continue;
                                    }
                                    ProxyTunnelService.tracePacket(tag, "in", packet);
                                    int injectResult = VpnBridge.nativeGvisorInjectInbound(packet);
                                    // A non-zero result code is logged with the packet length. The
                                    // packet is not retried.
                                    if (injectResult != 0) {
                                        VpnTunnelEvents.emit(Log.WARN,
                                                "ProxyTunnelService",
                                                TunnelLog.formatAttempt(tag) +
                                                        "gVisor inbound packet inject failed rc=" +
                                                        injectResult +
                                                        " len=" +
                                                        packet.length,
                                                "kotlin"
                                        );
                                    }
                                }
                            } catch (Throwable e) {
                                // During shutdown, errors end the loop silently. Otherwise they
                                // are logged and the loop goes on, so an error that keeps
                                // recurring logs once per pass.
                                if (service.stopped || Thread.currentThread().isInterrupted()) {
                                    break;
                                }
                                String prefix = TunnelLog.formatAttempt(tag);
                                String message = e.getMessage();
                                if (message == null) {
                                    message = e.getClass().getSimpleName();
                                }
                                VpnTunnelEvents.emit(Log.WARN, "ProxyTunnelService", util.HashUtil.concat(prefix, "gVisor inbound pump error: ", message), "kotlin");
                            }
                        }
                        return;
                    }
                case 5:
                    {
                        // Kind 5 slots: the service, the pump thread, the tag, and the bridge that
                        // receives outbound packets.
                        ProxyTunnelService service = (ProxyTunnelService) this.target;
                        Thread pumpThread = (Thread) this.source;
                        String tag = (String) this.handle;
                        PacketBridge bridge = (PacketBridge) this.extra;
                        while (!service.stopped && pumpThread.isAlive() && !Thread.currentThread().isInterrupted()) {
                            try {
                                byte[] packet = VpnBridge.nativeGvisorReadOutbound(65535, 50);
                                if (packet != null && packet.length != 0) {
                                    // A null or empty read is skipped, as in the inbound loop.
                                    // Packets are traced before queueing, so the trace also shows
                                    // packets the bridge then refuses.
                                    ProxyTunnelService.tracePacket(tag, "out", packet);
                                    // When queueOutbound returns false, the packet is dropped
                                    // after a warning and not queued again.
                                    if (!bridge.queueOutbound(packet)) {
                                        VpnTunnelEvents.emit(Log.WARN,
                                                "ProxyTunnelService",
                                                TunnelLog.formatAttempt(tag) +
                                                        "gVisor outbound packet enqueue failed len=" +
                                                        packet.length,
                                                "kotlin"
                                        );
                                    }
                                }
                            } catch (Throwable e) {
                                // Same rule as the inbound loop: silent exit during shutdown,
                                // otherwise log the error and continue.
                                if (service.stopped || Thread.currentThread().isInterrupted()) {
                                    break;
                                }
                                String prefix = TunnelLog.formatAttempt(tag);
                                String message = e.getMessage();
                                if (message == null) {
                                    message = e.getClass().getSimpleName();
                                }
                                VpnTunnelEvents.emit(Log.WARN, "ProxyTunnelService", util.HashUtil.concat(prefix, "gVisor outbound pump error: ", message), "kotlin");
                            }
                        }
                        return;
                    }
                case 6:
                    {
                        // Kind 6 passes name, value and extra to result.error on whatever thread
                        // runs this task.
                        channel.ResultDispatcher holder = (channel.ResultDispatcher) this.target;
                        String name = (String) this.source;
                        String value = (String) this.handle;
                        Object extra = this.extra;
                        holder.result.error(name, value, extra);
                        return;
                    }
                default: {
                    // Every kind not matched above, including negative values, takes the same path
                    // as kind 6.
                    channel.ResultDispatcher holder = (channel.ResultDispatcher) this.target;
                    String name = (String) this.source;
                    String value = (String) this.handle;
                    Object extra = this.extra;
                    holder.result.error(name, value, extra);
                    return;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * The cast to T is erased at run time and T is inferred as RuntimeException, so checked
     * exceptions leave run unchanged.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
