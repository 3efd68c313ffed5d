/*
 * Opens the upstream transport for one proxy request and hands the outcome back to the client
 * channel. While opening, it counts itself in the server's pendingConnects. It ties the
 * transport's lifetime to the client channel's close future, then calls open() with a timeout of
 * 60 seconds for HTTP CONNECT or 30 seconds otherwise. Success queues HttpConnectTask on the
 * channel's executor; an IOException queues ProxyFailureResponder; any other throwable bumps
 * unexpectedFailures and queues a close through ChannelActionTask. All follow-up work on the
 * channel goes through context.executor() rather than running on this thread.
 */
package app.proxy2;

import io.netty.channel.ChannelHandlerContext;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.jvm.internal.Ref;

public final class ProxyOpenTask implements Runnable {
    public final ProxyServer session;
    public final ProxyConnectRequest target;
    public final boolean httpConnect;
    public final ChannelHandlerContext context;

    public ProxyOpenTask(
        ProxyServer session,
        ProxyConnectRequest target,
        boolean httpConnect,
        ChannelHandlerContext context
    ) {
        this.session = session;
        this.target = target;
        this.httpConnect = httpConnect;
        this.context = context;
    }

    @Override
    public final void run() {
        try {
            ChannelHandlerContext context = this.context;
            // A mutable box, so that ProxyFailureResponder, built later, sees whether the failure
            // came before or after open() returned.
            Ref.BooleanRef opened = new Ref.BooleanRef();
            long start = System.currentTimeMillis();
            AtomicInteger pending = this.session.pendingConnects;
            int pendingAtBegin = pending.incrementAndGet();
            String protocolName = this.target.protocol;
            long timeout = httpConnect ? 60000L : 30000L;
            String beginLine = "netty proxy open begin proto=" + protocolName
                + " target=" + this.target.host + ":" + this.target.port
                + " pendingConnects=" + pendingAtBegin
                + " timeoutMs=" + timeout
                + " " + session.summary();
            session.info(beginLine);
            // pendingConnects is decremented exactly once; the finally covers failures inside the handlers.
            boolean decremented = false;
            // Declared outside the inner try so that both catch blocks can close a transport that
            // was created but failed to open.
            ProxyTransport tunnel = null;
            try {
                try {
                    tunnel = this.session.factory.createTransport(this.target);
                    // Registered before open() so that a client disconnecting at any point, even
                    // during the open, closes the transport through ProxyCleanupListener kind 1.
                    context.channel().closeFuture().addListener(new ProxyCleanupListener(tunnel, 1));
                    tunnel.open(timeout);
                    opened.element = true;
                    long openMillis = System.currentTimeMillis() - start;
                    // Decremented right after open() so the logged count excludes this request;
                    // the decremented flag records this so that neither catch nor the finally
                    // repeats it.
                    int pendingAfterSuccess = pending.decrementAndGet();
                    decremented = true;
                    int sid = tunnel.getSession().sessionId;
                    String summary = session.summary();
                    StringBuilder builder = new StringBuilder()
                        .append("netty proxy open established proto=")
                        .append(protocolName)
                        .append(" sid=")
                        .append(sid)
                        .append(" target=")
                        .append(this.target.host)
                        .append(":")
                        .append(this.target.port)
                        .append(" openMs=")
                        .append(openMillis)
                        .append(" pendingConnects=")
                        .append(pendingAfterSuccess)
                        .append(" ")
                        .append(summary);
                    session.info(builder.toString());
                    context.executor().execute(
                        new HttpConnectTask(
                            context,
                            tunnel,
                            this.session,
                            this.target,
                            this.httpConnect
                        )
                    );
                } catch (IOException sourceException) {
                    IOException failure = sourceException;
                    long openMillis = System.currentTimeMillis() - start;
                    int pendingAfterFailure;
                    // An IOException thrown after open() returned must not decrement again, so the
                    // current value is reported instead; for example, a count of 3 at begin
                    // becomes 2 on success and is still read as 2 here.
                    if (decremented) {
                        pendingAfterFailure = pending.get();
                    } else {
                        pendingAfterFailure = pending.decrementAndGet();
                        decremented = true;
                    }
                    // tunnel is null only when createTransport itself threw.
                    if (tunnel != null) {
                        tunnel.close();
                    }
                    ProxyTransportException failureSource = (failure instanceof ProxyTransportException proxyTransport)
                        ? proxyTransport
                        : null;
                    ProxyErrorCode code = failureSource != null ? failureSource.code : null;
                    // clientAborted failures are not logged and are passed on as aborted, so an
                    // HTTP client is closed without a reply.
                    boolean suppress = code == ProxyErrorCode.clientAborted;
                    String phase = opened.element ? "post-success" : "pre-success";
                    String failureLabel = "netty proxy fail proto=" + protocolName
                        + " phase=" + phase
                        + " target=" + this.target.host + ":" + this.target.port
                        + " openMs=" + openMillis
                        + " pendingConnects=" + pendingAfterFailure
                        + " error=" + failure.getMessage()
                        + " " + session.summary();
                    if (!suppress) {
                        session.warn(failureLabel);
                    }
                    context.executor().execute(
                        new ProxyFailureResponder(
                            this.httpConnect,
                            suppress,
                            context,
                            this.session,
                            failure,
                            this.target,
                            opened
                        )
                    );
                } catch (Throwable unexpectedFailure) {
                    long openMillis = System.currentTimeMillis() - start;
                    int pendingAfterFailure;
                    if (decremented) {
                        pendingAfterFailure = pending.get();
                    } else {
                        pendingAfterFailure = pending.decrementAndGet();
                        decremented = true;
                    }
                    if (tunnel != null) {
                        tunnel.close();
                    }
                    // Other throwables are counted separately and get no protocol reply, only a
                    // close.
                    this.session.unexpectedFailures.incrementAndGet();
                    String message = unexpectedFailure.getMessage();
                    if (message == null) {
                        // Falls back to the class name so that the log line never shows
                        // error=null.
                        message = unexpectedFailure.getClass().getSimpleName();
                    }
                    String failureLabel = "netty proxy fail proto=" + protocolName
                        + " phase=unexpected target=" + this.target.host + ":" + this.target.port
                        + " openMs=" + openMillis
                        + " pendingConnects=" + pendingAfterFailure
                        + " error=" + message
                        + " " + session.summary();
                    session.warn(failureLabel);
                    context.executor().execute(new ChannelActionTask(context, 0));
                }
            } finally {
                if (!decremented) {
                    pending.decrementAndGet();
                }
            }
        } catch (Throwable undeclared) {
            // Rethrows whatever escaped, checked or not, without wrapping it.
            throw rethrow(undeclared);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
