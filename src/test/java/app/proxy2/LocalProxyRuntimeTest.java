/*
 * Starts a LocalProxyRuntime with HTTP and SOCKS5 listeners, built on a Robolectric
 * TunnelVpnService, and drives it with real sockets against echo and HTTP servers it opens on
 * loopback. start keeps the runtime in a field so tearDown can stop it. Every server a test opens
 * is added to servers and closed after that test, which also ends any accept still blocked on it.
 * The tests cover HTTP CONNECT, SOCKS5 CONNECT and UDP ASSOCIATE, absolute-form HTTP requests
 * forwarded over one kept upstream connection, failure replies, a client cap and fallback from
 * busy ports.
 */
package app.proxy2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import io.github.evokelektrique.tunnelforge.TunnelVpnService;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import kotlin.Unit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The VPN mode's local proxy, built as TunnelVpnService builds it, against servers on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class LocalProxyRuntimeTest {
    private LocalProxyRuntime runtime;
    private final List<AutoCloseable> servers = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() throws Exception {
        // runtime stays null if a test fails before start is reached, so there is nothing to stop.
        if (runtime != null) {
            runtime.stop();
        }
        for (AutoCloseable server : servers) {
            server.close();
        }
    }

    private LocalProxyRuntime start(ProxyRuntimeConfig config) throws IOException {
        TunnelVpnService service = Robolectric.buildService(TunnelVpnService.class).get();
        // The log callback drops every message and returns Unit.
        runtime = new LocalProxyRuntime(config, new NativeShareHandler(new ShareCallbackSource(service, 0)), (level, message) -> Unit.INSTANCE);
        runtime.start();
        return runtime;
    }

    private LocalProxyRuntime start() throws IOException {
        int http = freePort();
        int socks = freePort();
        // Two probes can return the same free port. In that case another probe is taken for the
        // SOCKS listener, so the two listeners never ask for one port.
        return start(new ProxyRuntimeConfig(http, socks != http ? socks : freePort(), false));
    }

    /**
     * The port is free once the probe socket closes, but nothing reserves it, so it can be taken
     * again before the proxy binds it.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private Socket client(int port) throws IOException {
        Socket socket = new Socket("127.0.0.1", port);
        // With a 5-second read timeout, a missing reply fails the test with SocketTimeoutException
        // instead of hanging it.
        socket.setSoTimeout(5000);
        return socket;
    }

    /** Echoes every byte of each connection back until the peer closes. */
    private int tcpEcho() throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        servers.add(server);
        // The thread accepts a single connection and echoes until that client closes.
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                socket.getInputStream().transferTo(socket.getOutputStream());
            } catch (IOException ignored) {
            }
        }).start();
        return server.getLocalPort();
    }

    /**
     * Reading one byte at a time stops exactly at the marker, so later bytes stay in the stream
     * for the next read. At end of stream it returns whatever it has read, and each byte maps
     * straight to a char, which fits the ASCII used here.
     */
    private static String readUntil(InputStream in, String end) throws IOException {
        StringBuilder text = new StringBuilder();
        while (!text.toString().endsWith(end)) {
            int value = in.read();
            if (value < 0) {
                break;
            }
            text.append((char) value);
        }
        return text.toString();
    }

    private static byte[] socksHandshake(Socket socket, int command, int port) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(new byte[] {5, 1, 0});
        assertArrayEquals(new byte[] {5, 0}, NetworkUtils.readFully(socket.getInputStream(), 2));
        out.write(new byte[] {5, (byte) command, 0, 1, 127, 0, 0, 1, (byte) (port >> 8), (byte) port});
        return NetworkUtils.readFully(socket.getInputStream(), 10);
    }

    @Test
    public void httpConnectTunnelsToTarget() throws Exception {
        int echo = tcpEcho();
        try (Socket socket = client(start().config.httpPort)) {
            socket.getOutputStream().write(("CONNECT 127.0.0.1:" + echo + " HTTP/1.1\r\nHost: x\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            // The proxy answers with exactly this status line and a blank line, without any
            // headers.
            assertEquals("HTTP/1.1 200 Connection Established\r\n\r\n", readUntil(socket.getInputStream(), "\r\n\r\n"));
            socket.getOutputStream().write("ping".getBytes(StandardCharsets.US_ASCII));
            assertEquals("ping", readUntil(socket.getInputStream(), "ping"));
        }
    }

    @Test
    public void socks5ConnectTunnelsToTarget() throws Exception {
        int echo = tcpEcho();
        try (Socket socket = client(start().config.socksPort)) {
            // Reply code 0 means the CONNECT succeeded.
            assertEquals(0, socksHandshake(socket, 1, echo)[1]);
            socket.getOutputStream().write("ping".getBytes(StandardCharsets.US_ASCII));
            assertEquals("ping", readUntil(socket.getInputStream(), "ping"));
        }
    }

    @Test
    public void plainHttpIsForwardedOverOneKeptUpstream() throws Exception {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        servers.add(server);
        List<String> seen = new CopyOnWriteArrayList<>();
        // One accepted connection serves two requests, the first answered with Content-Length and
        // the second chunked. The proxy must find where each response ends from its framing and
        // reuse the same upstream socket.
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                seen.add(readUntil(in, "\r\n\r\n"));
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 3\r\n\r\none".getBytes(StandardCharsets.US_ASCII));
                seen.add(readUntil(in, "\r\n\r\n"));
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3\r\ntwo\r\n0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            } catch (IOException ignored) {
            }
        }).start();
        String url = "http://127.0.0.1:" + server.getLocalPort();
        try (Socket socket = client(start().config.httpPort)) {
            OutputStream out = socket.getOutputStream();
            // The request uses an absolute URL, a wrong Host and a Proxy-Connection header; the
            // final check shows what the upstream actually receives.
            out.write(("GET " + url + "/a?b=1 HTTP/1.1\r\nHost: wrong\r\nProxy-Connection: keep-alive\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            assertTrue(readUntil(socket.getInputStream(), "one").startsWith("HTTP/1.1 200 OK\r\nContent-Length: 3"));
            out.write(("GET " + url + "/c HTTP/1.1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            assertTrue(readUntil(socket.getInputStream(), "0\r\n\r\n").endsWith("\r\n\r\n3\r\ntwo\r\n0\r\n\r\n"));
        }
        String host = "Host: 127.0.0.1:" + server.getLocalPort() + "\r\n";
        // The upstream saw origin-form paths, a Host taken from the URL, no Proxy-Connection
        // header, and both requests on the one connection.
        assertEquals(Arrays.asList("GET /a?b=1 HTTP/1.1\r\n" + host + "\r\n", "GET /c HTTP/1.1\r\n" + host + "\r\n"), seen);
    }

    @Test
    public void socks5UdpAssociateRoundTrip() throws Exception {
        DatagramSocket echo = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        servers.add(echo);
        new Thread(() -> {
            byte[] buffer = new byte[2048];
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                echo.receive(packet);
                // Uppercasing the payload proves the reply came from this server and is not the
                // request reflected back.
                echo.send(new DatagramPacket(new String(buffer, 0, packet.getLength(), StandardCharsets.US_ASCII).toUpperCase().getBytes(StandardCharsets.US_ASCII), packet.getLength(), packet.getSocketAddress()));
            } catch (IOException ignored) {
            }
        }).start();
        try (Socket control = client(start().config.socksPort); DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // UDP ASSOCIATE with port 0. Its reply carries the relay address and port that
            // datagrams must be sent to.
            byte[] reply = socksHandshake(control, 3, 0);
            assertEquals(0, reply[1]);
            udp.setSoTimeout(5000);
            byte[] request = LocalProxyRuntime.encodeDatagram(new ProxyUdpDatagram("127.0.0.1", echo.getLocalPort(), "ping".getBytes(StandardCharsets.US_ASCII)));
            // The relay port is read big-endian from bytes 8 and 9, masking each with 255 to undo
            // sign extension; bytes 0x9C and 0x40 give 40000.
            udp.send(new DatagramPacket(request, request.length, InetAddress.getByAddress(Arrays.copyOfRange(reply, 4, 8)), ((reply[8] & 255) << 8) | (reply[9] & 255)));
            DatagramPacket answer = new DatagramPacket(new byte[2048], 2048);
            udp.receive(answer);
            byte[] expected = LocalProxyRuntime.encodeDatagram(new ProxyUdpDatagram("127.0.0.1", echo.getLocalPort(), "PING".getBytes(StandardCharsets.US_ASCII)));
            // The reply comes back in the same encoding, naming the echo server as source, so it
            // equals encodeDatagram of the uppercased payload.
            assertArrayEquals(expected, Arrays.copyOf(answer.getData(), answer.getLength()));
        }
    }

    @Test
    public void failuresGetTheirReplies() throws Exception {
        // The port is probed and released, so no listener is on it.
        int closed = freePort();
        start();
        try (Socket socket = client(runtime.config.httpPort)) {
            socket.getOutputStream().write(("CONNECT 127.0.0.1:" + closed + " HTTP/1.1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            // A failed HTTP CONNECT is answered with 502.
            assertTrue(readUntil(socket.getInputStream(), "\r\n\r\n").startsWith("HTTP/1.1 502 Bad Gateway\r\n"));
        }
        try (Socket socket = client(runtime.config.httpPort)) {
            // A relative request target names no host to forward to, so the proxy answers 400.
            socket.getOutputStream().write("GET /relative HTTP/1.1\r\nHost: x\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            assertTrue(readUntil(socket.getInputStream(), "\r\n\r\n").startsWith("HTTP/1.1 400 Bad Request\r\n"));
        }
        try (Socket socket = client(runtime.config.socksPort)) {
            // Reply code 1 is the SOCKS general failure for the refused CONNECT.
            assertEquals(1, socksHandshake(socket, 1, closed)[1]);
        }
    }

    @Test
    public void clientsBeyondTheCapAreClosed() throws Exception {
        int http = freePort();
        ProxyExposureInfo exposure = new ProxyExposureInfo(true, "127.0.0.1", "127.0.0.1", http, http, false, false);
        // With this configuration a second concurrent client is closed while the first is still
        // being served, as the assertions below show.
        start(new ProxyRuntimeConfig(true, http, false, freePort(), false, 1, false, exposure));
        try (Socket first = client(http)) {
            // Waits up to 100 × 20 ms = 2 s until the first client is counted, so the second
            // connect arrives only after the cap is reached.
            for (int i = 0; i < 100 && runtime.clientCount.get() == 0; i++) {
                Thread.sleep(20);
            }
            try (Socket second = client(http)) {
                // read returning -1 means the second client was closed without being sent any
                // byte.
                assertEquals(-1, second.getInputStream().read());
            }
            // The first client still gets an answer after the second was rejected.
            first.getOutputStream().write("GET /relative HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            assertTrue(readUntil(first.getInputStream(), "\r\n\r\n").startsWith("HTTP/1.1 400"));
        }
    }

    @Test
    public void busyPortsFallBackToRandomOnes() throws Exception {
        try (ServerSocket busy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            int port = busy.getLocalPort();
            // Asking for the same port for both listeners still yields two different ports, with
            // the random fallback reported.
            ProxyPortSelection same = ProxyPortPicker.pickPortPair(port + 1, port + 1, Arrays.asList("127.0.0.1"));
            assertTrue(same.randomFallbackUsed);
            assertNotEquals(same.httpPort, same.socksPort);
            // The HTTP port is the one busy holds, so the runtime has to bind another. The
            // assertions expect that port to fall in 32000 to 65000 and to be reported the same
            // way in exposureInfo and in config.
            start(new ProxyRuntimeConfig(port, freePort(), false));
            ProxyExposureInfo exposure = runtime.exposureInfo;
            assertTrue(exposure.httpPort >= 32000 && exposure.httpPort <= 65000 && exposure.socksPort >= 32000);
            assertEquals(exposure.httpPort, runtime.config.httpPort);
            // Connecting proves the listener is really on the reported port.
            client(exposure.httpPort).close();
        }
    }
}
