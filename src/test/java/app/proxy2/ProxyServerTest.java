/*
 * Starts ProxyServer with HTTP and SOCKS5 listeners on free loopback ports and a
 * RelaySessionProvider, then checks traffic through it to a loopback echo server. The echo server
 * is made on the first start and reused across restarts in the same test. Each message the server
 * logs is added to lines, which the tests search for the begin lines with their timeouts and for
 * the failure reason. start's flag becomes the config's early setting: with it set, an HTTP
 * CONNECT to a closed port still gets 200, then a plain close. tearDown stops the server and
 * closes echo.
 */
package app.proxy2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

/** Early HTTP CONNECT, SOCKS5 CONNECT, open timeouts and failed connects through the real server to an echo server here. */
public class ProxyServerTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    /**
     * A copy-on-write list lets the test stream over it while log calls may still append.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();
    private ServerSocket echo;
    private ProxyServer server;

    @After
    public void tearDown() throws IOException {
        if (server != null) {
            server.stop();
        }
        if (echo != null) {
            echo.close();
        }
    }

    @Test
    public void earlyConnectBuffersBytesSentWithTheRequest() throws Exception {
        start(true);
        try (Socket client = connect(server.config.httpPort)) {
            // The bytes after the blank line travel in the same write as the CONNECT. The proxy
            // must hold them and pass them on once the tunnel opens, so the echo returns them
            // after the 200.
            write(client, "CONNECT 127.0.0.1:" + echoPort() + " HTTP/1.1\r\n\r\nsent early");
            assertTrue(head(client).startsWith("HTTP/1.1 200"));
            // 10 is the length of "sent early".
            assertEquals("sent early", read(client, 10));
            assertEcho(client, "and later");
        }
    }

    @Test
    public void socks5ConnectRelaysBothWays() throws Exception {
        start(false);
        try (Socket client = connect(server.config.socksPort)) {
            // Reply code 0 means the SOCKS CONNECT succeeded.
            assertEquals(0, socksConnect(client, echoPort()));
            assertEcho(client, "ping over socks");
        }
    }

    @Test
    public void connectToClosedPortEndsAsMapped() throws Exception {
        int closed = freePort();
        start(false);
        try (Socket client = connect(server.config.httpPort)) {
            write(client, "CONNECT 127.0.0.1:" + closed + " HTTP/1.1\r\n\r\n");
            assertTrue(head(client).startsWith("HTTP/1.1 502"));
        }
        try (Socket client = connect(server.config.socksPort)) {
            assertEquals(1, socksConnect(client, closed)); // general failure
        }
        // The begin log lines carry the timeouts: 60000 ms for HTTP and 30000 ms for SOCKS5.
        assertTrue(lines.stream().anyMatch(l -> l.contains("begin proto=http ") && l.contains("timeoutMs=60000")));
        assertTrue(lines.stream().anyMatch(l -> l.contains("begin proto=socks5 ") && l.contains("timeoutMs=30000")));
        // The server restarts with early set, on new free ports; the echo server stays up.
        server.stop();
        start(true);
        try (Socket client = connect(server.config.httpPort)) {
            write(client, "CONNECT 127.0.0.1:" + closed + " HTTP/1.1\r\n\r\n");
            assertTrue(head(client).startsWith("HTTP/1.1 200"));
            assertEquals(-1, client.getInputStream().read()); // a plain close follows the early 200
        }
        // The joined log is the failure message, so a failed check shows everything that was
        // logged.
        assertTrue(String.join("\n", lines), lines.stream().anyMatch(l -> l.contains("reason=upstreamConnectFailed")));
    }

    @Test
    public void requestWithoutProtocolHashes() {
        // A request whose protocol is null must still hash and compare equal, so an equal request
        // is found in the set.
        assertTrue(new HashSet<>(List.of(new ProxyConnectRequest("h", 1, null))).contains(new ProxyConnectRequest("h", 1, null)));
    }

    private void start(boolean early) throws IOException {
        // The echo server is created once per test instance; later starts reuse it.
        if (echo == null) {
            echo = new ServerSocket(0, 50, LOOPBACK);
            Thread accept = new Thread(this::serveEcho);
            accept.setDaemon(true);
            accept.start();
        }
        int http = freePort();
        int socks = freePort();
        ProxyExposureInfo exposure = new ProxyExposureInfo(true, "127.0.0.1", "127.0.0.1", http, socks, false, false);
        ProxyRuntimeConfig config = new ProxyRuntimeConfig(true, http, true, socks, false, null, early, exposure);
        kotlin.jvm.functions.Function2<Integer, String, Object> logger = (level, msg) -> lines.add(msg);
        server = new ProxyServer(config, new RelaySessionProvider(logger), logger);
        server.start();
    }

    private void serveEcho() {
        // The loop ends when accept throws, which happens once tearDown closes echo.
        while (!echo.isClosed()) {
            try {
                Socket s = echo.accept();
                // A thread per connection lets several clients echo at the same time.
                new Thread(() -> {
                    try (s) {
                        s.getInputStream().transferTo(s.getOutputStream());
                    } catch (IOException ignored) {
                    }
                }).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private int echoPort() {
        return echo.getLocalPort();
    }

    private static int freePort() throws IOException {
        // The port is returned after the probe closes, so it is free but not reserved.
        try (ServerSocket s = new ServerSocket(0, 1, LOOPBACK)) {
            return s.getLocalPort();
        }
    }

    private static Socket connect(int port) throws IOException {
        Socket socket = new Socket(LOOPBACK, port);
        // A 10-second read timeout turns a missing reply into a failure instead of a hang.
        socket.setSoTimeout(10000);
        return socket;
    }

    private static void write(Socket socket, String text) throws IOException {
        socket.getOutputStream().write(text.getBytes(StandardCharsets.US_ASCII));
        socket.getOutputStream().flush();
    }

    /** Reads one response head, up to and including the blank line. */
    private static String head(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reading byte by byte stops right after the blank line, leaving any body bytes for later
        // reads. It returns early at end of stream.
        while (!out.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) {
                break;
            }
            out.write(b);
        }
        return out.toString(StandardCharsets.US_ASCII);
    }

    private static String read(Socket socket, int length) throws IOException {
        byte[] bytes = new byte[length];
        // readFully blocks until exactly length bytes arrive, or throws EOFException if the stream
        // ends first.
        new DataInputStream(socket.getInputStream()).readFully(bytes);
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    private static void assertEcho(Socket socket, String text) throws IOException {
        write(socket, text);
        // Each ASCII character is one byte, so reading text.length() bytes gets the whole echo.
        assertEquals(text, read(socket, text.length()));
    }

    /** SOCKS5 greeting (no auth) and CONNECT to 127.0.0.1:port; returns the reply code. */
    private static int socksConnect(Socket socket, int port) throws IOException {
        OutputStream out = socket.getOutputStream();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        out.write(new byte[] {5, 1, 0});
        byte[] choice = new byte[2];
        in.readFully(choice);
        assertArrayEquals(new byte[] {5, 0}, choice);
        out.write(new byte[] {5, 1, 0, 1, 127, 0, 0, 1, (byte) (port >> 8), (byte) port});
        byte[] reply = new byte[10];
        in.readFully(reply);
        // Byte 1 of the reply is the reply code.
        return reply[1];
    }
}
