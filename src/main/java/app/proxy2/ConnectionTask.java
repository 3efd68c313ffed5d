/*
 * Bundles one of five deferred jobs into a single Runnable, picked by kind, with up to three
 * untyped operands that run() casts back to the types that kind needs. Kind 0 copies bytes from a
 * native gVisor TCP handle to a client socket until end of stream, local close or error. Kind 1
 * hands a pending proxy session over to a relay: it swaps pipeline handlers and submits a
 * RelayTask to the owner's executor. Kinds 2 and 3 close a pending session with a reason, and kind
 * 4 invokes an event method and logs any failure.
 */
package app.proxy2;

import android.util.Log;

import events.MethodInvoker;
import io.github.evokelektrique.tunnelforge.VpnBridge;
import io.github.evokelektrique.tunnelforge.VpnTunnelEvents;
import io.netty.channel.ChannelHandlerContext;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class ConnectionTask implements Runnable {
    // Selects which of the bundled tasks run() performs.
    public final int kind;
    /**
     * Operand meaning depends on kind; kind 0, for example, expects a RelaySession, a
     * ProxyClientConnection and a shared AtomicReference holding the first error.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    public ConnectionTask(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Builds a kind 2 task; the ProxyServer argument is not stored.
     */
    public ConnectionTask(PendingOpenHandler proxySession, ChannelHandlerContext channelHandlerContext, ProxyServer sessionLogger, IOException iOException) {
        this.kind = 2;
        this.first = proxySession;
        this.second = channelHandlerContext;
        this.third = iOException;
    }

    @Override
    public final void run() {
        try {
        switch (this.kind) {
            case 0:
                RelaySession relaySession = (RelaySession) this.first;
                AtomicBoolean closed = relaySession.closed;
                ProxyClientConnection proxyClientConnection = (ProxyClientConnection) this.second;
                OutputStream outputStream = proxyClientConnection.output;
                Socket socket = proxyClientConnection.socket;
                AtomicReference atomicReference = (AtomicReference) this.third;
                try {
                    while (!closed.get()) {
                        // Asks for up to 8192 bytes with a 1000 ms timeout. A null result means
                        // nothing arrived, so the loop checks closed again; an empty array means
                        // the remote side ended.
                        byte[] chunk = VpnBridge.nativeGvisorTcpRead(relaySession.tcpHandle.get(), 8192, 1000);
                        if (chunk != null) {
                            if (chunk.length == 0) {
                                relaySession.onRemoteEof();
                                return;
                            }
                            outputStream.write(chunk);
                            outputStream.flush();
                        }
                    }
                } catch (IOException e) {
                    // An error that arrives after the session is already closed comes from that
                    // close, so nothing is recorded.
                    if (closed.get()) {
                        return;
                    }
                    RelayCloseReason reason = NetworkUtils.classifyIoError(e, false);
                    relaySession.recordClose(reason, "remote->client", e);
                    // Resets and local closes are only recorded as close reasons. Other errors are
                    // also published to the shared reference, and only if it is still empty, so
                    // the first error stored there is kept.
                    if (!(reason == RelayCloseReason.connectionReset || reason == RelayCloseReason.sessionClosedLocally)) {
                        while (!atomicReference.compareAndSet(null, e) && atomicReference.get() == null) {
                        }
                    }
                } finally {
                    try {
                        // Only the socket's output is shut, and this happens on every exit path,
                        // so the client sees end of stream on this direction.
                        socket.shutdownOutput();
                    } catch (IOException unused) {
                    }
                }
                break;
            case 1:
                PendingOpenHandler proxySession = (PendingOpenHandler) this.first;
                ChannelHandlerContext channelHandlerContext = (ChannelHandlerContext) this.second;
                ProxyTransport proxyTransport = (ProxyTransport) this.third;
                ArrayList arrayList;
                synchronized (proxySession.lock) {
                    // If the session is already closed or the channel is dead, buffered data is
                    // dropped and the transport is closed instead of starting a relay.
                    if (proxySession.closed || !channelHandlerContext.channel().isActive()) {
                        proxySession.closed = true;
                        proxySession.pending.clear();
                        proxySession.pendingBytes = 0;
                        proxyTransport.close();
                        return;
                    }
                    // The pending data is copied and cleared under the lock, so each buffered
                    // chunk is handed to exactly one RelayTask and the byte count restarts at
                    // zero.
                    proxySession.closing = true;
                    arrayList = new ArrayList<>(proxySession.pending);
                    proxySession.pending.clear();
                    proxySession.pendingBytes = 0;
                }
                // Netty's remove by name throws when no handler has that name, so the handler's
                // presence is checked first.
                if (channelHandlerContext.pipeline().get("pending-http-connect-handler") != null) {
                    channelHandlerContext.pipeline().remove("pending-http-connect-handler");
                }
                // Auto-read is turned off before the frontend handler is added; nothing in this
                // method turns it back on.
                channelHandlerContext.channel().config().setAutoRead(false);
                channelHandlerContext.pipeline().addLast(new ProxyFrontendHandler(proxySession.owner, proxyTransport));
                ProxyServer sessionLogger = proxySession.owner;
                sessionLogger.executor.execute(new RelayTask(arrayList, proxyTransport, channelHandlerContext, sessionLogger, proxySession));
                break;
            case 2:
                ((PendingOpenHandler) this.first).closeWithReason((ChannelHandlerContext) this.second, ProxyServer.describeError((IOException) this.third), (Throwable) this.third);
                break;
            case 3:
                ((PendingOpenHandler) this.first).closeWithReason((ChannelHandlerContext) this.second, "unexpected", (Throwable) this.third);
                break;
            case 4:
                MethodInvoker invoker = (MethodInvoker) this.first;
                String method = (String) this.second;
                Object arguments = this.third;
                try {
                    // A failing invoke does not propagate: the event is dropped and a sanitized
                    // event_drop line is logged with the method name, exception class and message.
                    invoker.invoke(method, arguments, VpnTunnelEvents.invokeResult);
                } catch (Exception e) {
                    String simpleName = e.getClass().getSimpleName();
                    String message = e.getMessage();
                    Log.w("VpnTunnelEvents", NetworkUtils.sanitizeForLog(util.HashUtil.startWith("event_drop reason=invoke_exception method=", method, " err=", simpleName, ":").append(message).toString()));
                }
                break;
            default:
                break;
        }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions unchanged from a method that cannot declare them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
