/*
 * Reads the first messages on a Netty proxy channel and starts the upstream open. With kind 0 the
 * pipeline delivers aggregated HTTP requests: onHttpRequest parses the CONNECT authority, then
 * either hands a ProxyOpenTask to the server's executor, or answers 200 at once and leaves the
 * rest to a PendingOpenHandler and a TunnelWorker. With any other kind it answers the SOCKS5
 * greeting with no-auth, swaps in the command decoder and opens CONNECT targets through
 * ProxyOpenTask. Auto-read is switched off before each open, so no further client bytes are read
 * while the open runs.
 */
package app.proxy2;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.DecoderResultProvider;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.socksx.v5.DefaultSocks5CommandResponse;
import io.netty.handler.codec.socksx.v5.DefaultSocks5InitialResponse;
import io.netty.handler.codec.socksx.v5.Socks5AddressType;
import io.netty.handler.codec.socksx.v5.Socks5AuthMethod;
import io.netty.handler.codec.socksx.v5.Socks5CommandRequest;
import io.netty.handler.codec.socksx.v5.Socks5CommandRequestDecoder;
import io.netty.handler.codec.socksx.v5.Socks5CommandStatus;
import io.netty.handler.codec.socksx.v5.Socks5CommandType;
import io.netty.handler.codec.socksx.v5.Socks5InitialRequest;

import java.nio.charset.StandardCharsets;

/**
 * Front end of one proxy connection: kind 0 takes aggregated HTTP requests (CONNECT only), any
 * other kind the SOCKS5 greeting and command. It stays in the pipeline once the tunnel is up and
 * passes raw bytes on.
 */
public final class HttpProxyHandler extends ChannelInboundHandlerAdapter {
    public final ProxyServer server;
    public final int kind;

    public HttpProxyHandler(ProxyServer server, int kind) {
        this.server = server;
        this.kind = kind;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        if (kind == 0 && msg instanceof FullHttpRequest request) {
            try {
                onHttpRequest(ctx, request);
            } finally {
                // The request is consumed here and never passed on, so it is released on every
                // path, including when onHttpRequest throws.
                request.release();
            }
        } else if (kind != 0 && msg instanceof DecoderResultProvider decoded && decoded.decoderResult().isFailure()) {
            // A failed SOCKS decode is tested before the message types, so a message that decoded
            // only in part is never acted on.
            ctx.close();
        } else if (kind != 0 && msg instanceof Socks5InitialRequest) {
            // The replace needs a handler named socks5-initial-decoder in the pipeline. From here
            // on, only command requests are decoded.
            ctx.pipeline().replace("socks5-initial-decoder", "socks5-command-decoder", new Socks5CommandRequestDecoder());
            ctx.writeAndFlush(new DefaultSocks5InitialResponse(Socks5AuthMethod.NO_AUTH));
        } else if (kind != 0 && msg instanceof Socks5CommandRequest request) {
            // Only CONNECT is served. Every other command gets COMMAND_UNSUPPORTED, and the
            // channel closes once that reply is written.
            if (request.type() != Socks5CommandType.CONNECT) {
                ctx.writeAndFlush(new DefaultSocks5CommandResponse(Socks5CommandStatus.COMMAND_UNSUPPORTED, Socks5AddressType.IPv4))
                    .addListener(ChannelFutureListener.CLOSE);
                return;
            }
            ProxyConnectRequest target = new ProxyConnectRequest(request.dstAddr(), request.dstPort(), "socks5");
            ctx.channel().config().setAutoRead(false);
            server.executor.execute(new ProxyOpenTask(server, target, false, ctx));
        } else {
            // Anything else is handed to the next handler, including the raw tunnel bytes after
            // the tunnel is up.
            ctx.fireChannelRead(msg);
        }
    }

    private void onHttpRequest(ChannelHandlerContext ctx, FullHttpRequest request) {
        if (!HttpMethod.CONNECT.equals(request.method())) {
            ProxyServer.writeHttpError(ctx, HttpResponseStatus.METHOD_NOT_ALLOWED, "Only CONNECT is supported by this proxy.");
            return;
        }
        String uri = request.uri();
        // lastIndexOf leaves the inner colons of an IPv6 literal alone: "[::1]:443" gives port 443
        // and host "::1" once the brackets are stripped. A missing colon, or one at index 0, gives
        // port 0, which the range check below rejects.
        int colon = uri.lastIndexOf(':');
        int port;
        try {
            port = colon > 0 ? Integer.parseInt(uri.substring(colon + 1)) : 0;
        } catch (NumberFormatException e) {
            port = 0;
        }
        if (request.decoderResult().isFailure() || port < 1 || port > 65535) {
            ProxyServer.writeHttpError(ctx, HttpResponseStatus.BAD_REQUEST, "Invalid CONNECT target.");
            return;
        }
        // colon is positive here, because every case that leaves it at 0 or below set port 0 and
        // returned above.
        String host = uri.substring(0, colon);
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        ProxyConnectRequest target = new ProxyConnectRequest(host, port, "http");
        ctx.channel().config().setAutoRead(false);
        if (!server.config.suppressUpstreamHttpErrors) {
            // On this path the open task replies only after the upstream result, so the client can
            // still receive an error status.
            server.executor.execute(new ProxyOpenTask(server, target, true, ctx));
            return;
        }
        // Early path: the 200 goes out at once and client bytes are buffered while the upstream
        // opens; no error status can follow it, which is what suppressing upstream errors accepts.
        PendingOpenHandler pending = new PendingOpenHandler(server, target);
        // The pending handler is added last, so it receives the client bytes that follow the 200.
        // Its context is fetched now so the write listener and the worker can use it.
        ctx.pipeline().addLast("pending-http-connect-handler", pending);
        ChannelHandlerContext pendingContext = ctx.pipeline().context(pending);
        ProxyServer.prepareForTunnel(ctx, true);
        ctx.writeAndFlush(Unpooled.copiedBuffer("HTTP/1.1 200 Connection Established\r\n\r\n", StandardCharsets.US_ASCII))
            .addListener(new EarlyConnectListener(pending, ctx, server, target, pendingContext));
        server.executor.execute(new TunnelWorker(server, target, pending, ctx, 1));
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Once a tunnel or pending handler follows, it owns the error; before that the channel closes.
        if (ctx.pipeline().last() != this) {
            ctx.fireExceptionCaught(cause);
        } else {
            ctx.close();
        }
    }
}
