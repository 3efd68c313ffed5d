/*
 * Runs ProxyFailureResponder on a Netty EmbeddedChannel and reads whatever it writes, for HTTP and
 * SOCKS5 clients. The causes are ProxyTransportException values with an error code, or a plain
 * IOException with none. server builds a ProxyServer that is never started, and only its suppress
 * flag varies between tests. respond runs the channel's pending tasks after run, so the reply and
 * the close are done before the assertions read the channel.
 */
package app.proxy2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.socksx.v5.Socks5CommandResponse;
import io.netty.handler.codec.socksx.v5.Socks5CommandStatus;

import java.io.IOException;
import java.util.Map;

import kotlin.jvm.internal.Ref;
import org.junit.Test;

/** How ProxyFailureResponder answers each failure: HTTP status, SOCKS5 reply code or a plain close. */
public class ProxyFailureResponderTest {
    /**
     * Every responder gets this same target.
     */
    private static final ProxyConnectRequest TARGET = new ProxyConnectRequest("127.0.0.1", 9, "test");

    private static ProxyServer server(boolean suppress) {
        ProxyExposureInfo exposure = new ProxyExposureInfo(true, "127.0.0.1", "127.0.0.1", 1, 2, false, false);
        // Ports 1 and 2 are never bound, because the server is not started.
        ProxyRuntimeConfig config = new ProxyRuntimeConfig(true, 1, true, 2, false, null, suppress, exposure);
        return new ProxyServer(config, null, (level, msg) -> null);
    }

    private static EmbeddedChannel respond(boolean http, boolean aborted, boolean suppress, IOException cause) {
        EmbeddedChannel channel = new EmbeddedChannel(new ChannelInboundHandlerAdapter());
        // The first context belongs to the pipeline's one adapter, so writes from it reach the
        // outbound queue that readOutbound drains.
        new ProxyFailureResponder(http, aborted, channel.pipeline().firstContext(), server(suppress), cause, TARGET, new Ref.BooleanRef()).run();
        // An EmbeddedChannel runs queued tasks only when asked to, so the write and close would
        // not happen without this call.
        channel.runPendingTasks();
        return channel;
    }

    private static IOException coded(ProxyErrorCode code) {
        return new ProxyTransportException(code, "failed: " + code, null);
    }

    @Test
    public void httpStatusFollowsTheErrorCode() {
        // A plain IOException with no code gets 502, the same as dnsFailed.
        Map<IOException, Integer> expected = Map.of(
            coded(ProxyErrorCode.localServiceUnavailable), 503,
            coded(ProxyErrorCode.upstreamTimeout), 504,
            coded(ProxyErrorCode.dnsFailed), 502,
            new IOException("plain"), 502);
        expected.forEach((cause, status) -> {
            EmbeddedChannel channel = respond(true, false, false, cause);
            FullHttpResponse response = channel.readOutbound();
            assertEquals(cause.getMessage(), (int) status, response.status().code());
            // The body is the cause's message, for example "failed: upstreamTimeout".
            assertEquals(cause.getMessage(), response.content().toString(java.nio.charset.StandardCharsets.UTF_8));
            // release frees the response's reference-counted content buffer.
            response.release();
            // The channel is closed after each status is written.
            assertFalse(channel.isOpen());
        });
    }

    @Test
    public void suppressedOrAbortedHttpFailuresOnlyClose() {
        for (EmbeddedChannel channel : new EmbeddedChannel[] {
                respond(true, false, true, coded(ProxyErrorCode.upstreamConnectFailed)),
                respond(true, true, false, coded(ProxyErrorCode.clientAborted))}) {
            // Nothing is written in these cases; the channel is only closed.
            assertNull(channel.readOutbound());
            assertFalse(channel.isOpen());
        }
        // Kind 1 is outside the suppressed kinds: the status is still sent.
        FullHttpResponse response = respond(true, false, true, coded(ProxyErrorCode.localServiceUnavailable)).readOutbound();
        assertEquals(503, response.status().code());
        response.release();
    }

    @Test
    public void socksReplyCodeFollowsTheErrorCode() {
        // A plain IOException with no code maps to the general FAILURE status.
        Map<IOException, Socks5CommandStatus> expected = Map.of(
            coded(ProxyErrorCode.upstreamTimeout), Socks5CommandStatus.TTL_EXPIRED,
            coded(ProxyErrorCode.dnsFailed), Socks5CommandStatus.HOST_UNREACHABLE,
            coded(ProxyErrorCode.networkUnreachable), Socks5CommandStatus.NETWORK_UNREACHABLE,
            new IOException("plain"), Socks5CommandStatus.FAILURE);
        expected.forEach((cause, status) -> {
            EmbeddedChannel channel = respond(false, false, false, cause);
            Socks5CommandResponse response = channel.readOutbound();
            assertEquals(cause.getMessage(), status, response.status());
            assertFalse(channel.isOpen());
        });
    }
}
