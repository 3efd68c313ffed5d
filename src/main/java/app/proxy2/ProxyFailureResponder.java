/*
 * Sends the client its error reply after a failed upstream open; ProxyOpenTask runs it on the
 * channel's executor. The exception's ProxyErrorCode is turned into a small kind number through
 * ProxyErrorKindMap, with -1 when the cause carries no code, and that kind selects an HTTP status
 * or a SOCKS5 command status. HTTP CONNECT clients get either a silent close (aborted, or a
 * suppressed kind) or an error response. SOCKS5 clients always get a command response and are
 * closed once it is written.
 */
package app.proxy2;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.socksx.v5.DefaultSocks5CommandResponse;
import io.netty.handler.codec.socksx.v5.Socks5AddressType;
import io.netty.handler.codec.socksx.v5.Socks5CommandStatus;

import java.io.IOException;

import kotlin.jvm.internal.Ref;

// This failure responder maps ProxyErrorCode values to protocol-specific HTTP and SOCKS error replies.
public final class ProxyFailureResponder implements Runnable {
    public final boolean http;
    /**
     * Set when the open failed with clientAborted; only the HTTP path reads it.
     */
    public final boolean aborted;
    public final ChannelHandlerContext context;
    public final ProxyServer session;
    public final IOException cause;
    public final ProxyConnectRequest target;
    /**
     * Shared with ProxyOpenTask; it is true once the tunnel opened, so logs can tell a pre-success
     * failure from a post-success one.
     */
    public final Ref.BooleanRef opened;

    public ProxyFailureResponder(
        boolean http,
        boolean aborted,
        ChannelHandlerContext context,
        ProxyServer session,
        IOException cause,
        ProxyConnectRequest target,
        Ref.BooleanRef opened
    ) {
        this.http = http;
        this.aborted = aborted;
        this.context = context;
        this.session = session;
        this.cause = cause;
        this.target = target;
        this.opened = opened;
    }

    @Override
    public final void run() {
        if (http) {
            // An aborted client gets no reply at all, just a close.
            if (aborted) {
                context.close();
                return;
            }
            // With suppressUpstreamHttpErrors set, error kinds 2 to 5 are only logged and the connection is
            // dropped without an HTTP error reply. Any other kind falls through to the normal
            // status reply below.
            if (session.config.suppressUpstreamHttpErrors) {
                ProxyTransportException transportException = cause instanceof ProxyTransportException t ? t : null;
                ProxyErrorCode errorCode = transportException != null ? transportException.code : null;
                switch (errorCode == null ? -1 : ProxyErrorKindMap.$SwitchMap$app$proxy2$ProxyErrorCode[errorCode.ordinal()]) {
                    case 2, 3, 4, 5 -> {
                        String targetDetail = target.host + ":" + target.port;
                        String phase = opened.element ? "post-success" : "pre-success";
                        String reason = ProxyServer.describeError(cause);
                        String errorLabel = "netty proxy suppress-error proto=" + target.protocol
                            + " phase=" + phase
                            + " target=" + targetDetail
                            + " reason=" + reason;
                        session.warn(errorLabel);
                        context.close();
                        return;
                    }
                    default -> {}
                }
            }
            HttpResponseStatus status;
            ProxyTransportException transportException = cause instanceof ProxyTransportException t ? t : null;
            ProxyErrorCode errorCode = transportException != null ? transportException.code : null;
            // Kinds 3 and 4 and any unmapped or missing code all yield 502; for example, a plain
            // IOException has no code, gives -1 and so BAD_GATEWAY.
            switch (errorCode == null ? -1 : ProxyErrorKindMap.$SwitchMap$app$proxy2$ProxyErrorCode[errorCode.ordinal()]) {
                case 1 -> status = HttpResponseStatus.SERVICE_UNAVAILABLE;
                case 2 -> status = HttpResponseStatus.GATEWAY_TIMEOUT;
                case 3 -> status = HttpResponseStatus.BAD_GATEWAY;
                case 4 -> status = HttpResponseStatus.BAD_GATEWAY;
                default -> status = HttpResponseStatus.BAD_GATEWAY;
            }
            // cause must be non-null here; a null message is replaced by a generic text.
            String message = cause.getMessage();
            ProxyServer.writeHttpError(context, status, message == null ? "Proxy connection failed." : message);
            return;
        }
        Socks5CommandStatus status;
        ProxyTransportException transportException = cause instanceof ProxyTransportException t ? t : null;
        ProxyErrorCode errorCode = transportException != null ? transportException.code : null;
        // Unlike the HTTP path, kind 1 has no SOCKS status of its own and falls to FAILURE, as do
        // kind 5 and causes that carry no code.
        switch (errorCode == null ? -1 : ProxyErrorKindMap.$SwitchMap$app$proxy2$ProxyErrorCode[errorCode.ordinal()]) {
            case 2 -> status = Socks5CommandStatus.TTL_EXPIRED;
            case 3 -> status = Socks5CommandStatus.HOST_UNREACHABLE;
            case 4 -> status = Socks5CommandStatus.NETWORK_UNREACHABLE;
            default -> status = Socks5CommandStatus.FAILURE;
        }
        // No bound address is given, only the IPv4 type; CLOSE shuts the channel once the write
        // completes, whether or not it succeeded.
        context.writeAndFlush(
            new DefaultSocks5CommandResponse(status, Socks5AddressType.IPv4)
        ).addListener(ChannelFutureListener.CLOSE);
    }
}
