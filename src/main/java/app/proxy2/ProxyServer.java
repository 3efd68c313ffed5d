/*
 * Runs the proxy-only listeners and keeps their shared state. start builds one accept event loop
 * group with a single thread and one child group with netty's default thread count. It then binds
 * an HTTP and/or SOCKS5 listener on each bind address of the exposure, and stop closes every
 * recorded listener before shutting both groups and the worker executor down. The connection
 * counters are raised and lowered by the channel handlers and close listeners, and summary reports
 * them in the start, stop and other log lines. The static helpers serve the handlers when they
 * report errors, switch a channel to raw tunnelling or answer an HTTP client with an error.
 */
package app.proxy2;

import android.util.Log;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.jvm.functions.Function2;

/**
 * The netty HTTP CONNECT and SOCKS5 proxy of proxy-only mode. Each enabled listener is bound on
 * every bind address of the exposure; connections open their upstream through the transport
 * provider, and blocking work runs on the executor.
 */
public final class ProxyServer {
    public final ProxyRuntimeConfig config;
    public final ProxyTransportProvider factory;
    public final Function2<Integer, String, ?> logger;
    public final ExecutorService executor = Executors.newCachedThreadPool(new DaemonThreadFactory("netty-proxy-worker"));
    public final AtomicInteger activeConnections = new AtomicInteger();
    public final AtomicInteger totalConnections = new AtomicInteger();
    public final AtomicInteger pendingConnects = new AtomicInteger();
    public final AtomicInteger unexpectedFailures = new AtomicInteger();
    /**
     * Copy-on-write, so stop can iterate it while binds on other threads add to it.
     */
    private final List<Channel> listeners = new CopyOnWriteArrayList<>();
    private EventLoopGroup acceptGroup;
    private EventLoopGroup childGroup;

    public ProxyServer(ProxyRuntimeConfig config, ProxyTransportProvider factory, Function2<Integer, String, ?> logger) {
        this.config = config;
        this.factory = factory;
        this.logger = logger;
    }

    public synchronized void start() {
        acceptGroup = new MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory());
        childGroup = new MultiThreadIoEventLoopGroup(NioIoHandler.newFactory());
        try {
            // For each address the HTTP listener is bound before the SOCKS5 one. A failed bind
            // leaves the listeners bound before it open until the catch below closes them through
            // stop.
            for (String address : config.exposure.getBindAddresses()) {
                if (config.httpEnabled) {
                    bind(address, config.httpPort, new DeferredFactory(this, 0), "http");
                }
                if (config.socksEnabled) {
                    bind(address, config.socksPort, new DeferredFactory(this, 1), "socks5");
                }
            }
        } catch (Throwable e) {
            // A failed bind throws netty's checked BindException undeclared; any throwable stops the groups.
            stop();
            throw e;
        }
    }

    private void bind(String address, int port, DeferredFactory initializers, String protocol) {
        // syncUninterruptibly blocks until the bind completes and throws if it failed, so the
        // listener is only recorded once it is bound. The handler from initializers.invoke() is
        // taken once per listener and set as the child handler for every connection that listener
        // accepts.
        Channel channel = new ServerBootstrap()
            .group(acceptGroup, childGroup)
            .channel(NioServerSocketChannel.class)
            .childHandler((ChannelHandler) initializers.invoke())
            .bind(address, port)
            .syncUninterruptibly()
            .channel();
        listeners.add(channel);
        info("netty proxy listening proto=" + protocol + " address=" + channel.localAddress());
    }

    /**
     * Can be called after a partial start: only channels that were bound are closed, and the null
     * check covers a stop before any start. Both groups are assigned together in start.
     */
    public synchronized void stop() {
        for (Channel channel : listeners) {
            channel.close().syncUninterruptibly();
        }
        listeners.clear();
        if (acceptGroup != null) {
            // No quiet period and at most two seconds for pending tasks per group.
            acceptGroup.shutdownGracefully(0, 2, TimeUnit.SECONDS);
            childGroup.shutdownGracefully(0, 2, TimeUnit.SECONDS);
        }
        // Interrupts workers that are still running; this executor is not recreated by start.
        executor.shutdownNow();
        info("netty proxy stopped " + summary());
    }

    public void info(String message) {
        logger.invoke(Log.INFO, message);
    }

    public void warn(String message) {
        logger.invoke(Log.WARN, message);
    }

    public void log(String message) {
        logger.invoke(Log.DEBUG, message);
    }

    public String summary() {
        return "activeConnections=" + activeConnections.get() + " totalConnections=" + totalConnections.get()
            + " pendingConnects=" + pendingConnects.get() + " unexpectedFailures=" + unexpectedFailures.get();
    }

    /** The error code's name for a coded transport failure, else the exception's class name. */
    public static String describeError(IOException error) {
        // For example, a ProxyTransportException with code upstreamTimeout gives
        // "upstreamTimeout", the same exception with a null code gives "ProxyTransportException",
        // and a SocketTimeoutException gives "SocketTimeoutException".
        if (error instanceof ProxyTransportException transportError && transportError.code != null) {
            return transportError.code.name();
        }
        return error.getClass().getSimpleName();
    }

    /** Removes the protocol codecs so that raw bytes flow through the tunnel. */
    public static void prepareForTunnel(ChannelHandlerContext ctx, boolean http) {
        ChannelPipeline pipeline = ctx.pipeline();
        for (String name : http ? new String[] {"http-aggregator", "http-codec"} : new String[] {"socks5-encoder", "socks5-command-decoder"}) {
            // pipeline.remove throws when the name is absent, so each name is checked first; a
            // channel whose codecs were already removed passes through unchanged.
            if (pipeline.get(name) != null) {
                pipeline.remove(name);
            }
        }
    }

    public static void writeHttpError(ChannelHandlerContext ctx, HttpResponseStatus status, String message) {
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.copiedBuffer(message, StandardCharsets.UTF_8));
        response.headers()
            .set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=utf-8")
            .setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes())
            .set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);
        // Matches the Connection: close header by closing the channel once the response is
        // written.
        ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }
}
