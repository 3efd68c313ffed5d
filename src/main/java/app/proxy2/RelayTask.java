/*
 * Runnable with two jobs chosen by kind, which each constructor fixes. Kind 0 writes queued byte
 * chunks to a proxy transport in list order and then hands control back to the channel's event
 * loop; on a write failure it logs and schedules a channel action there instead. Any other kind
 * runs a per-client handler on an accepted socket, closes the socket, and always undoes the
 * runtime's client bookkeeping.
 */
package app.proxy2;

import android.util.Log;

import kotlin.jvm.functions.Function1;
import app.tunnel.ProxyTaskRunner;
import kotlin.io.CloseableKt;
import io.netty.channel.ChannelHandlerContext;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public final class RelayTask implements Runnable {
    /**
     * 0 selects the chunk-flush path and 1 the client-socket path; the fields below are untyped
     * because each constructor stores different objects in them.
     */
    public final int kind;
    public final Object payload;
    public final Closeable session;
    public final Object label;
    public final Object owner;
    public final Object state;

    public RelayTask(Socket socket, LocalProxyRuntime session, String label, Semaphore owner, Function1 handler) {
        this.kind = 1;
        this.payload = socket;
        this.session = session;
        this.label = label;
        this.owner = owner;
        this.state = handler;
    }

    public RelayTask(ArrayList arrayList, ProxyTransport proxyTransport, ChannelHandlerContext channelHandlerContext, ProxyServer proxyServer, PendingOpenHandler pendingOpenHandler) {
        this.kind = 0;
        this.payload = arrayList;
        this.session = proxyTransport;
        this.label = channelHandlerContext;
        this.owner = proxyServer;
        this.state = pendingOpenHandler;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                ArrayList arrayList = (ArrayList) this.payload;
                ProxyTransport proxyTransport = (ProxyTransport) this.session;
                ChannelHandlerContext ctx = (ChannelHandlerContext) this.label;
                ProxyServer proxyServer = (ProxyServer) this.owner;
                ProxyConnectRequest target = ((PendingOpenHandler) this.state).target;
                try {
                    Iterator it = arrayList.iterator();
                    while (it.hasNext()) {
                        Object next = it.next();
                        byte[] chunk = (byte[]) next;
                        proxyTransport.writeStream(chunk);
                    }
                    // Follow-up work is posted to ctx.executor() so it runs on the channel's event
                    // loop rather than this thread, and it is posted only after every chunk was
                    // written.
                    ctx.executor().execute(new ProxyTaskRunner(2, ctx, proxyTransport));
                    return;
                } catch (IOException e) {
                    // The first failing write ends the loop, so later chunks are never sent.
                    String line = "netty proxy pending-open flush failed proto=" + target.protocol + " sid=" + proxyTransport.getSession().sessionId + " target=" + target.host + ":" + target.port + " error=" + e.getMessage();
                    proxyServer.warn(line);
                    ctx.executor().execute(new ChannelActionTask(ctx, 2));
                    return;
                }
            }
            default: {
                Socket socket = (Socket) this.payload;
                LocalProxyRuntime localProxyRuntime = (LocalProxyRuntime) this.session;
                AtomicInteger atomicInteger = localProxyRuntime.clientCount;
                ConcurrentHashMap.KeySetView keySetView = localProxyRuntime.clientSockets;
                String label = (String) this.label;
                Semaphore semaphore = (Semaphore) this.owner;
                Function1 handler = (Function1) this.state;
                try {
                    try {
                        try {
                            // invoke() declares no checked exceptions; this keeps the handlers below legal
                            if (false) {
                                throw (EOFException) null;
                            }
                            handler.invoke(socket);
                        } catch (EOFException e2) {
                            // the client closed the connection; nothing to report
                        } catch (IOException e) {
                            // Other I/O errors from the handler are logged, and the socket is
                            // still closed below.
                            localProxyRuntime.log(Log.WARN, label + " client error: " + e.getMessage());
                        }
                    } catch (Throwable th) {
                        // Any other throwable closes the socket, with a close failure added to th
                        // as suppressed, then rethrows to the outer handler.
                        CloseableKt.closeFinally(socket, th);
                        throw th;
                    }
                    socket.close();
                } catch (Throwable th2) {
                    // Crashes, including a failure of socket.close() itself, are logged only while
                    // the runtime is still running.
                    if (localProxyRuntime.running.get()) {
                        localProxyRuntime.log(Log.WARN, label + " client crash: " + th2.getClass().getSimpleName() + ": " + th2.getMessage());
                    }
                } finally {
                    // Runs on every exit path, so the socket leaves clientSockets, clientCount
                    // drops by one, and a permit returns to the semaphore when one was passed.
                    keySetView.remove(socket);
                    atomicInteger.decrementAndGet();
                    if (semaphore != null) {
                        semaphore.release();
                    }
                }
                return;
            }
        }
    }
}
