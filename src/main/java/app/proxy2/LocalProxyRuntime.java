/*
 * A blocking proxy that uses plain sockets and one thread per connection. start picks an
 * HTTP/SOCKS port pair, stores a copy of the config with those ports, and binds one ServerSocket
 * per bind address and enabled protocol; listen starts a TunnelWorker thread for each, with a
 * Handler for the protocol. acceptClient runs a Handler for one client socket on a new thread,
 * limited by a Semaphore; the Handler calls serveHttp or serveSocks. Both paths open upstreams
 * through the ProxyTransportProvider, then relay raw bytes or forward parsed HTTP messages.
 * running, listeners and clientSockets are shared with those threads, and stop closes every
 * listener and tracked client socket.
 */
package app.proxy2;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * The VPN mode's blocking local proxy. An HTTP listener (CONNECT tunnels and plain http:// or
 * https:// forwarding) and a SOCKS5 listener (CONNECT and UDP ASSOCIATE) on every bind address of
 * the exposure; one thread per listener (TunnelWorker kind 3) and one per client (RelayTask kind 1).
 */
public final class LocalProxyRuntime implements StoppableCloseable {
    /**
     * The wait passed to each transport.open call, in milliseconds.
     */
    static final long OPEN_TIMEOUT_MS = 30000L;

    /**
     * volatile because start replaces the config with a copy holding the ports actually bound, and
     * client threads read maxConcurrentClients from it.
     */
    public volatile ProxyRuntimeConfig config;
    public final ProxyTransportProvider provider;
    public final Function2 logger;
    public final AtomicBoolean running = new AtomicBoolean(false);
    public final AtomicInteger clientCount = new AtomicInteger(0);
    /**
     * Each client that acceptClient admits is added here, so stop can close it and break any read
     * that is blocked on it.
     */
    public final ConcurrentHashMap.KeySetView<Socket, Boolean> clientSockets = ConcurrentHashMap.newKeySet();
    public final List<ServerSocket> listeners = new CopyOnWriteArrayList<>();
    public volatile ProxyExposureInfo exposureInfo;
    /**
     * null means no client cap. A new Semaphore is made on every start from maxConcurrentClients.
     */
    private volatile Semaphore permits;

    public LocalProxyRuntime(ProxyRuntimeConfig config, ProxyTransportProvider provider, Function2<? super Integer, ? super String, ?> logger) {
        this.config = config;
        this.provider = provider;
        this.logger = logger;
    }

    /** Picks the ports, binds every listener and starts their accept loops. */
    public synchronized void start() throws IOException {
        // start is synchronized and returns while running, so a second call never binds the ports
        // twice.
        if (running.get()) {
            return;
        }
        ProxyRuntimeConfig requested = config;
        List<String> hosts = requested.exposure.getBindAddresses();
        ProxyPortSelection ports = ProxyPortPicker.pickPortPair(requested.httpPort, requested.socksPort, hosts);
        // null means pickPortPair found no free pair on these hosts. randomFallbackUsed means the
        // requested ports were replaced by others.
        if (ports == null) {
            throw new IOException("No free port pair for the local proxy on " + hosts);
        }
        if (ports.randomFallbackUsed) {
            log(Log.WARN, "local proxy ports " + requested.httpPort + "/" + requested.socksPort + " unavailable, using " + ports.httpPort + "/" + ports.socksPort);
        }
        ProxyExposureInfo exposure = ProxyExposureInfo.withPorts(requested.exposure, ports.httpPort, ports.socksPort);
        // 0x60 keeps the client cap and the error suppression; ports and exposure are the new ones.
        ProxyRuntimeConfig active = ProxyRuntimeConfig.copy(requested, ports.httpPort, ports.socksPort, exposure, 0x60);
        config = active;
        // With maxConcurrentClients 8 there are 8 permits, so a ninth client connected at the same
        // time is closed in acceptClient.
        permits = active.maxConcurrentClients == null ? null : new Semaphore(active.maxConcurrentClients);
        // running is set before any bind. Listener threads therefore start with it true, and the
        // stop call in the catch block really closes the listeners already bound, since stop does
        // nothing while running is false.
        running.set(true);
        try {
            // Hosts [a, b] with both protocols enabled give four listeners: a http, a socks, b
            // http, b socks. Any failed bind stops all of them and rethrows.
            for (String host : hosts) {
                if (active.httpEnabled) {
                    listen(host, active.httpPort, "http proxy", new Handler(this, 0));
                }
                if (active.socksEnabled) {
                    listen(host, active.socksPort, "socks5 proxy", new Handler(this, 1));
                }
            }
        } catch (IOException e) {
            stop();
            throw e;
        }
        // exposureInfo is published only after every bind has succeeded.
        exposureInfo = exposure;
        log(Log.INFO, "local proxy listening " + exposure.describeEndpoints(active.httpEnabled, active.socksEnabled));
    }

    private void listen(String host, int port, String label, Function1 handler) throws IOException {
        ServerSocket serverSocket = new ServerSocket();
        // The socket is tracked before bind, so a bind that fails still gets closed by stop.
        listeners.add(serverSocket);
        serverSocket.setReuseAddress(true);
        // Backlog 128. SO_REUSEADDR is set before bind because it only takes effect then.
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName(host), port), 128);
        new DaemonThreadFactory("local-" + label + "-" + port).newThread(new TunnelWorker(this, serverSocket, label, handler)).start();
    }

    public void stop() {
        // getAndSet lets only one caller through, so repeated calls, or calls before start, do
        // nothing.
        if (!running.getAndSet(false)) {
            return;
        }
        for (ServerSocket serverSocket : listeners) {
            // Closing a ServerSocket makes an accept blocked on it throw SocketException.
            closeQuietly(serverSocket);
        }
        listeners.clear();
        for (Socket socket : clientSockets) {
            closeQuietly(socket);
        }
        log(Log.INFO, "local proxy stopped");
    }

    public final void log(int level, String message) {
        logger.invoke(level, message);
    }

    /** Runs the handler for one accepted client on its own thread, within maxConcurrentClients. */
    public final void acceptClient(String label, Socket socket, Function1 handler) {
        Semaphore semaphore = permits;
        // tryAcquire never waits: a client over the cap is closed at once. The Semaphore read here
        // is the one handed to RelayTask, even if start later makes a new one.
        if (semaphore != null && !semaphore.tryAcquire()) {
            log(Log.WARN, label + " client limit " + config.maxConcurrentClients + " reached, closing " + socket.getRemoteSocketAddress());
            closeQuietly(socket);
            return;
        }
        clientSockets.add(socket);
        clientCount.incrementAndGet();
        new DaemonThreadFactory(label + " client").newThread(new RelayTask(socket, this, label, semaphore, handler)).start();
    }

    /** The per-socket handler of a listener: kind 0 serves HTTP, any other SOCKS5. */
    static final class Handler implements Function1<Socket, Unit> {
        final LocalProxyRuntime runtime;
        final int kind;

        Handler(LocalProxyRuntime runtime, int kind) {
            this.runtime = runtime;
            this.kind = kind;
        }

        @Override
        public Unit invoke(Socket socket) {
            try {
                if (kind == 0) {
                    runtime.serveHttp(socket);
                } else {
                    runtime.serveSocks(socket);
                }
            } catch (IOException e) {
                // Function1.invoke cannot declare IOException, so sneaky rethrows the same
                // exception object without wrapping it.
                throw LocalProxyRuntime.<RuntimeException>sneaky(e);
            }
            return Unit.INSTANCE;
        }
    }

    // ---- HTTP ----

    final void serveHttp(Socket socket) throws IOException {
        // The raw stream is read a byte at a time for the head, so nothing a tunnel needs is left in
        // a buffer.
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        UpstreamConnection upstream = null;
        try {
            // One client connection can carry several requests. upstream outlives each turn, so
            // requests that forward can reuse its connection, and the loop also ends once stop
            // clears running.
            while (running.get()) {
                ParsedHttpRequest request;
                try {
                    request = readRequest(in);
                } catch (SocketTimeoutException e) {
                    // A read timeout on the client ends the connection with no reply.
                    return;
                } catch (ProxyTransportException e) {
                    // A malformed request line or header is answered with 400 and its message, and
                    // the connection ends.
                    writeResponse(out, new HttpFailureResponse(400, "Bad Request", e.getMessage()));
                    return;
                }
                if (request == null) {
                    // null means the client closed before sending a request line.
                    return;
                }
                if (request.method.equals("CONNECT")) {
                    // CONNECT always ends the loop: the socket has either been handed to the relay
                    // or has had its error reply.
                    connectHttp(socket, request, out);
                    return;
                }
                PlainHttpForwardResult result = forward(request, in, out, upstream);
                upstream = result.upstream;
                if (!result.keepClientOpen) {
                    return;
                }
            }
        } finally {
            // Whatever way the loop ends, a kept upstream is closed here.
            if (upstream != null) {
                closeQuietly(upstream);
            }
        }
    }

    private void connectHttp(Socket socket, ParsedHttpRequest request, OutputStream out) throws IOException {
        String authority = request.rawTarget;
        int colon = authority.lastIndexOf(':');
        // A port is read only when the last colon comes after any ']'. "[::1]:8443" gives 8443,
        // while "[::1]" and "example.com" give -1, as does a port outside 0..65535.
        int port = colon > authority.lastIndexOf(']') ? parsePort(authority.substring(colon + 1)) : -1;
        if (port < 0) {
            writeResponse(out, new HttpFailureResponse(400, "Bad Request", "CONNECT needs host:port."));
            return;
        }
        ProxyTransport transport;
        try {
            transport = open(new ProxyConnectRequest(stripBrackets(authority.substring(0, colon)), port, "http"));
        } catch (IOException e) {
            // writeFailure turns the open error into a 503, 504 or 502 reply and logs the target.
            writeFailure(out, e, "connect", authority, null);
            return;
        }
        relay(socket, transport, "HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Creates the transport for target and waits for its open; a failed one is closed. */
    private ProxyTransport open(ProxyConnectRequest target) throws IOException {
        ProxyTransport transport = provider.createTransport(target);
        try {
            transport.open(OPEN_TIMEOUT_MS);
            return transport;
        } catch (IOException e) {
            closeQuietly(transport);
            throw e;
        }
    }

    /** Sends the success reply, then relays both ways; the transport is closed on every path. */
    private static void relay(Socket socket, ProxyTransport transport, byte[] reply) throws IOException {
        try {
            socket.getOutputStream().write(reply);
            socket.getOutputStream().flush();
            // A zero timeout means no read timeout, so an idle tunnel is not cut by one.
            // SocketStreamCallable then carries bytes both ways.
            socket.setSoTimeout(0);
        } catch (IOException e) {
            closeQuietly(transport);
            throw e;
        }
        new SocketStreamCallable(socket, transport, 1).invoke();
    }

    /** Forwards one absolute-URI request and its response; keeps the upstream when both sides allow. */
    private PlainHttpForwardResult forward(ParsedHttpRequest request, InputStream in, OutputStream out, UpstreamConnection previous) throws IOException {
        HttpForwardTarget target = forwardTarget(request.rawTarget);
        if (target == null) {
            writeResponse(out, new HttpFailureResponse(400, "Bad Request", "The proxy needs an absolute http:// or https:// URI."));
            return new PlainHttpForwardResult(previous, false);
        }
        UpstreamConnection upstream = previous;
        // A kept upstream is reused only when reaches accepts the new target; otherwise it is
        // closed and a new one is opened.
        if (upstream != null && !upstream.reaches(target)) {
            closeQuietly(upstream);
            upstream = null;
        }
        String targetText = target.host + ":" + target.port;
        ParsedHttpResponse response;
        try {
            if (upstream == null) {
                upstream = openUpstream(target);
            }
            StringBuilder head = new StringBuilder(request.method).append(' ').append(target.originForm).append(' ').append(request.version).append("\r\n");
            boolean hostSent = false;
            for (HttpHeader header : (List<HttpHeader>) request.headers) {
                // Headers whose mapped name starts with "proxy-" are dropped. A mapped name of
                // "host" marks the Host header as sent, and when rewriteHostHeader is set it is
                // replaced.
                String name = (String) new MappingFunction(15).invoke(header);
                if (name.startsWith("proxy-")) {
                    continue;
                }
                if (name.equals("host")) {
                    hostSent = true;
                    if (target.rewriteHostHeader) {
                        head.append("Host: ").append(target.hostHeaderValue).append("\r\n");
                        continue;
                    }
                }
                head.append(header.name).append(": ").append(header.value).append("\r\n");
            }
            if (!hostSent) {
                // A request that had no Host header still gets one, from hostHeaderValue.
                head.append("Host: ").append(target.hostHeaderValue).append("\r\n");
            }
            upstream.output.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            // A request with neither Content-Length nor chunked coding gets body length 0, so
            // nothing is read from the client for it.
            copyBody(in, upstream.output, bodyLength(request.headers, false));
            upstream.output.flush();
            response = readResponse(upstream.input);
            // Interim replies (100 Continue) go to the client as they are; the final one follows.
            while (response.statusCode >= 100 && response.statusCode < 200 && response.statusCode != 101) {
                writeHead(out, response);
                response = readResponse(upstream.input);
            }
        } catch (IOException e) {
            // The session id is read before the upstream is closed, so the log can still name it.
            Integer sid = upstream != null ? upstream.transport.getSession().sessionId : null;
            if (upstream != null) {
                closeQuietly(upstream);
            }
            writeFailure(out, e, "forward", targetText, sid);
            // After a failure the error reply says Connection: close, so the client connection
            // ends and no upstream is kept.
            return new PlainHttpForwardResult(null, false);
        }
        writeHead(out, response);
        // HEAD replies, 204 and 304 never carry a body, whatever their headers say.
        boolean noBody = request.method.equals("HEAD") || response.statusCode == 204 || response.statusCode == 304;
        Object length = noBody ? new FixedLength(0) : bodyLength(response.headers, true);
        copyBody(upstream.input, out, length);
        out.flush();
        // The connection is kept only when the response body had a known length. UNSET means the
        // body ran until the upstream closed. It also needs a status other than 101 and both sides
        // allowing keep-alive: an HTTP/1.0 response with no Connection header gives false.
        boolean keep = length != SizeMarker.UNSET && response.statusCode != 101 && keepAlive(request.version, request.headers) && keepAlive(response.version, response.headers);
        if (!keep) {
            closeQuietly(upstream);
            upstream = null;
        }
        return new PlainHttpForwardResult(upstream, keep);
    }

    private UpstreamConnection openUpstream(HttpForwardTarget target) throws IOException {
        ProxyTransport transport = open(new ProxyConnectRequest(target.host, target.port, "http"));
        try {
            // Plain forwarding reads and writes HTTP on the raw socket of a TcpSessionImpl. Any
            // other transport is closed, and localServiceUnavailable becomes a 503.
            if (!(transport instanceof TcpSessionImpl)) {
                throw new ProxyTransportException(ProxyErrorCode.localServiceUnavailable, "Plain HTTP forwarding needs a socket transport.", null);
            }
            Socket socket = ((TcpSessionImpl) transport).socket;
            if (target.secureUpstream) {
                socket = new TunnelLog().createSslSocket(socket, target.host, target.port);
            }
            return new UpstreamConnection(target, transport, socket);
        } catch (IOException e) {
            closeQuietly(transport);
            throw e;
        }
    }

    /** http://host[:port]/path or https://..., else null. */
    static HttpForwardTarget forwardTarget(String rawTarget) {
        String lower = rawTarget.toLowerCase(Locale.ROOT);
        boolean secure = lower.startsWith("https://");
        if (!secure && !lower.startsWith("http://")) {
            return null;
        }
        String rest = rawTarget.substring(secure ? 8 : 7);
        int end = 0;
        while (end < rest.length() && "/?".indexOf(rest.charAt(end)) < 0) {
            end++;
        }
        String authority = rest.substring(0, end);
        String path = rest.substring(end);
        String originForm = path.isEmpty() ? "/" : path.startsWith("/") ? path : "/" + path;
        int colon = authority.lastIndexOf(':');
        String host = authority;
        int port = secure ? 443 : 80;
        if (colon > authority.lastIndexOf(']')) {
            host = authority.substring(0, colon);
            port = parsePort(authority.substring(colon + 1));
        }
        host = stripBrackets(host);
        if (host.isEmpty() || port < 0) {
            return null;
        }
        return new HttpForwardTarget(host, port, originForm, authority, true, secure);
    }

    static ParsedHttpRequest readRequest(InputStream in) throws IOException {
        RawHttpLine line = readLine(in);
        // Empty lines before the request line are skipped.
        while (line != null && line.text.isEmpty()) {
            line = readLine(in);
        }
        if (line == null) {
            return null;
        }
        String[] parts = line.text.split(" ");
        // The line needs exactly three parts split on single spaces, all ASCII. "GET  / HTTP/1.1",
        // with two spaces, splits into four parts and is rejected as protocolError.
        if (!line.isAsciiText || parts.length != 3 || !parts[2].startsWith("HTTP/")) {
            throw new ProxyTransportException(ProxyErrorCode.protocolError, "Malformed request line.", null);
        }
        return new ParsedHttpRequest(line.text, parts[0], parts[1], parts[2], readHeaders(in));
    }

    static ParsedHttpResponse readResponse(InputStream in) throws IOException {
        RawHttpLine line = readLine(in);
        if (line == null) {
            throw new EOFException("Upstream closed before sending a response.");
        }
        // Limit 3 keeps a reason phrase that contains spaces in one part. A status that is not a
        // number gets -1 from parsePort and fails the 100 to 999 check.
        String[] parts = line.text.split(" ", 3);
        int code = parts.length >= 2 && parts[0].startsWith("HTTP/") ? parsePort(parts[1]) : -1;
        if (code < 100 || code > 999) {
            throw new ProxyTransportException(ProxyErrorCode.protocolError, "Malformed upstream status line.", null);
        }
        return new ParsedHttpResponse(line.text, parts[0], code, readHeaders(in));
    }

    static ArrayList<HttpHeader> readHeaders(InputStream in) throws IOException {
        ArrayList<HttpHeader> headers = new ArrayList<>();
        while (true) {
            RawHttpLine line = readLine(in);
            if (line == null) {
                throw new EOFException("End of stream inside the header block.");
            }
            if (line.text.isEmpty()) {
                return headers;
            }
            int colon = line.text.indexOf(':');
            // A line with no colon, or one starting with a colon, is rejected. Name and value are
            // trimmed, and duplicate headers are kept in order.
            if (colon <= 0) {
                throw new ProxyTransportException(ProxyErrorCode.protocolError, "Malformed header line.", null);
            }
            headers.add(new HttpHeader(line.text.substring(0, colon).trim(), line.text.substring(colon + 1).trim()));
        }
    }

    /** One line without its CRLF; null at end of stream before any byte. */
    static RawHttpLine readLine(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        boolean ascii = true;
        int value;
        // Bytes are read one at a time up to LF, so a bare LF also ends a line; a trailing CR is
        // removed below. ISO-8859-1 maps each byte to one character, so the text round-trips to
        // the same bytes.
        while ((value = in.read()) != '\n') {
            if (value < 0) {
                if (bytes.size() == 0) {
                    return null;
                }
                throw new EOFException("End of stream inside a line.");
            }
            ascii &= value < 0x80;
            bytes.write(value);
        }
        String text = bytes.toString(StandardCharsets.ISO_8859_1);
        return new RawHttpLine(text.endsWith("\r") ? text.substring(0, text.length() - 1) : text, ascii);
    }

    /** FixedLength for Content-Length, SizeMarker.AUTO for chunked, SizeMarker.UNSET for until-close. */
    static Object bodyLength(List<HttpHeader> headers, boolean response) throws IOException {
        String length = null;
        for (HttpHeader header : headers) {
            // Chunked coding wins over Content-Length wherever each header appears. Among several
            // Content-Length headers, the last one counts.
            if (header.name.equalsIgnoreCase("transfer-encoding") && header.value.toLowerCase(Locale.ROOT).contains("chunked")) {
                return SizeMarker.AUTO;
            }
            if (header.name.equalsIgnoreCase("content-length")) {
                length = header.value;
            }
        }
        if (length == null) {
            // A request with no length header has no body. A response with none is read until the
            // upstream closes.
            return response ? SizeMarker.UNSET : new FixedLength(0);
        }
        try {
            return new FixedLength(Long.parseLong(length));
        } catch (NumberFormatException e) {
            throw new ProxyTransportException(ProxyErrorCode.protocolError, "Bad Content-Length.", null);
        }
    }

    static void copyBody(InputStream in, OutputStream out, Object length) throws IOException {
        if (length instanceof FixedLength) {
            copyExactly(in, out, ((FixedLength) length).length);
        } else if (length == SizeMarker.AUTO) {
            while (true) {
                RawHttpLine sizeLine = readLine(in);
                if (sizeLine == null) {
                    throw new EOFException("End of stream inside a chunked body.");
                }
                // Each chunk-size line is written on as received, extensions included, before it
                // is parsed: "1a;x=y" gives 26 bytes.
                out.write((sizeLine.text + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                int semicolon = sizeLine.text.indexOf(';');
                long size;
                try {
                    size = Long.parseLong((semicolon >= 0 ? sizeLine.text.substring(0, semicolon) : sizeLine.text).trim(), 16);
                } catch (NumberFormatException e) {
                    throw new ProxyTransportException(ProxyErrorCode.protocolError, "Bad chunk size.", null);
                }
                if (size == 0) {
                    // Trailer lines up to the empty line end the body.
                    RawHttpLine trailer;
                    do {
                        trailer = readLine(in);
                        // Trailers are forwarded up to the empty line. End of stream writes a bare
                        // CRLF and ends the body.
                        out.write(((trailer == null ? "" : trailer.text) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    } while (trailer != null && !trailer.text.isEmpty());
                    return;
                }
                copyExactly(in, out, size);
                // The CRLF after the chunk data is read and dropped, then written again, so the
                // output has the same chunk framing.
                readLine(in);
                out.write('\r');
                out.write('\n');
            }
        } else {
            // UNSET copies until the input reaches end of stream.
            in.transferTo(out);
        }
    }

    static void copyExactly(InputStream in, OutputStream out, long count) throws IOException {
        byte[] buffer = new byte[16384];
        while (count > 0) {
            // Each read asks for at most 16384 bytes or the remaining count. A zero or negative
            // count copies nothing.
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
            if (read < 0) {
                throw new EOFException("End of stream inside a body.");
            }
            out.write(buffer, 0, read);
            count -= read;
        }
    }

    static boolean keepAlive(String version, List<HttpHeader> headers) {
        for (HttpHeader header : headers) {
            if (header.name.equalsIgnoreCase("connection")) {
                String value = header.value.toLowerCase(Locale.ROOT);
                // In the first Connection header that names close or keep-alive, close wins.
                // Without such a header, HTTP/1.0 means false and any other version means true.
                if (value.contains("close")) {
                    return false;
                }
                if (value.contains("keep-alive")) {
                    return true;
                }
            }
        }
        return !version.equals("HTTP/1.0");
    }

    static void writeHead(OutputStream out, ParsedHttpResponse response) throws IOException {
        // The head is rebuilt from the parsed header list, so spacing around each colon becomes ":
        // ".
        StringBuilder head = new StringBuilder(response.statusLine).append("\r\n");
        for (HttpHeader header : (List<HttpHeader>) response.headers) {
            head.append(header.name).append(": ").append(header.value).append("\r\n");
        }
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * The reply for a failed open or forward: 503 when the local service is missing, 504 on a
     * timeout, else 502.
     */
    private void writeFailure(OutputStream out, IOException error, String phase, String target, Integer sessionId) {
        ProxyErrorCode code = error instanceof ProxyTransportException ? ((ProxyTransportException) error).code : null;
        String message = error.getMessage() == null ? "Proxy connection failed." : error.getMessage();
        // Every failure is logged with its phase and target before the reply is written.
        log(Log.WARN, "local proxy " + new HttpErrorLogContext("http", phase, ProxyServer.describeError(error), target, sessionId, true, message));
        writeResponse(out, code == ProxyErrorCode.localServiceUnavailable ? new HttpFailureResponse(503, "Service Unavailable", message)
                : code == ProxyErrorCode.upstreamTimeout ? new HttpFailureResponse(504, "Gateway Timeout", message)
                : new HttpFailureResponse(502, "Bad Gateway", message));
    }

    static void writeResponse(OutputStream out, HttpFailureResponse failure) {
        // The body is the message and a newline in UTF-8, and Content-Length counts those bytes,
        // so non-ASCII messages keep a correct length.
        byte[] body = (failure.message + "\n").getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + failure.code + " " + failure.status + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n";
        try {
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
        } catch (IOException ignored) {
            // The client is gone; nothing to tell it.
        }
    }

    // ---- SOCKS5 ----

    final void serveSocks(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        byte[] greeting = NetworkUtils.readFully(in, 2);
        // The greeting is VER then NMETHODS. A version other than 5 gets no reply at all.
        if (greeting[0] != 5) {
            log(Log.WARN, "socks5 proxy: not a SOCKS5 greeting (version " + greeting[0] + ")");
            return;
        }
        byte[] methods = NetworkUtils.readFully(in, greeting[1] & 255);
        boolean noAuth = false;
        for (byte method : methods) {
            // Only method 0, no authentication, is accepted. Otherwise 0xFF, no acceptable method,
            // is sent and handling ends.
            noAuth |= method == 0;
        }
        out.write(new byte[] {5, (byte) (noAuth ? 0 : 0xFF)});
        out.flush();
        if (!noAuth) {
            return;
        }
        // The request header is VER, CMD, RSV, ATYP: CMD is at index 1 and ATYP at index 3.
        byte[] request = NetworkUtils.readFully(in, 4);
        String host = readSocksHost(in, request[3]);
        byte[] portBytes = NetworkUtils.readFully(in, 2);
        // Big-endian: bytes 0x01 0xBB give port 443.
        int port = ((portBytes[0] & 255) << 8) | (portBytes[1] & 255);
        if (host == null) {
            // Reply codes follow SOCKS5: 8 for an address type that is not supported, 7 for an
            // unsupported command, including BIND (2). Command 1 is CONNECT and command 3 is UDP
            // ASSOCIATE.
            socksReply(out, 8, null, 0);
        } else if (request[1] == 1) {
            connectSocks(socket, new ProxyConnectRequest(host, port, "socks5"), out);
        } else if (request[1] == 3) {
            associateUdp(socket, new ProxyConnectRequest(host, port, "udp"), out);
        } else {
            socksReply(out, 7, null, 0);
        }
    }

    private void connectSocks(Socket socket, ProxyConnectRequest target, OutputStream out) throws IOException {
        ProxyTransport transport;
        try {
            transport = open(target);
        } catch (IOException e) {
            log(Log.WARN, "socks5 proxy connect failed target=" + target.host + ":" + target.port + " error=" + e.getMessage());
            // socksStatus maps the open error to a reply code, and the connection then ends.
            socksReply(out, socksStatus(e), null, 0);
            return;
        }
        // Success, bound address 0.0.0.0:0.
        relay(socket, transport, new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
    }

    /**
     * UDP ASSOCIATE: a datagram socket on the control connection's local address takes the
     * client's datagrams and sends them on through the relay; UdpRelayPump brings the replies
     * back; StreamPumpTask kind 0 ends it all when the control connection closes.
     */
    private void associateUdp(Socket socket, ProxyConnectRequest target, OutputStream out) throws IOException {
        DatagramSession relay;
        try {
            relay = provider.createUdpRelay(target);
        } catch (IOException e) {
            log(Log.WARN, "socks5 proxy udp associate failed: " + e.getMessage());
            socksReply(out, socksStatus(e), null, 0);
            return;
        }
        AtomicBoolean stopped = new AtomicBoolean(false);
        DatagramSocket local = null;
        try {
            // Port 0 takes a free port on the local address the control connection came in on. The
            // reply tells the client where to send its datagrams.
            local = new DatagramSocket(0, socket.getLocalAddress());
            socksReply(out, 0, local.getLocalAddress(), local.getLocalPort());
            // The control connection is now only watched for closing, so no read timeout may end
            // it.
            socket.setSoTimeout(0);
            // Holds the client's address, updated by every datagram and shared with UdpRelayPump.
            AtomicReference<InetSocketAddress> client = new AtomicReference<>();
            String name = "socks5 udp " + relay.session.sessionId;
            runTask(name + " remote", new UdpRelayPump(stopped, relay, this, client, local));
            runTask(name + " control", new StreamPumpTask(stopped, new BufferedInputStream(socket.getInputStream()), local, 0));
            byte[] buffer = new byte[65535];
            while (!stopped.get()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    local.receive(packet);
                } catch (SocketException e) {
                    // A SocketException, as when the local socket is closed, ends the loop.
                    break;
                }
                // The sender is recorded even when its datagram does not decode.
                client.set((InetSocketAddress) packet.getSocketAddress());
                ProxyUdpDatagram datagram = decodeDatagram(buffer, packet.getLength());
                if (datagram != null) {
                    try {
                        relay.send(datagram);
                    } catch (IOException e) {
                        // A failed send is logged, and the association stays open for later
                        // datagrams.
                        log(Log.WARN, "proxy udp send failed target=" + datagram.host + ":" + datagram.port + " error=" + e.getMessage());
                    }
                }
            }
        } finally {
            // On every exit, stopped tells the other tasks to end, and both sockets are closed.
            stopped.set(true);
            if (local != null) {
                local.close();
            }
            relay.close();
        }
    }

    private static void runTask(String name, Function0 task) {
        // The threads come from DaemonThreadFactory, and nothing waits for them to finish.
        new DaemonThreadFactory(name).newThread(task::invoke).start();
    }

    /** SOCKS5 UDP header (RSV 0 0, FRAG 0, ATYP, address, port) and payload; null if the host can't be written. */
    public static byte[] encodeDatagram(ProxyUdpDatagram datagram) {
        byte[] address;
        int type;
        String host = datagram.host;
        // A host containing ':' or made only of digits and dots is written as an address: 4 bytes
        // give ATYP 1, 16 bytes ATYP 4. Other hosts are written as a length-prefixed ASCII name,
        // ATYP 3, of 1 to 255 bytes.
        if (host.indexOf(':') >= 0 || host.matches("[0-9.]+")) {
            try {
                address = InetAddress.getByName(host).getAddress();
            } catch (UnknownHostException e) {
                return null;
            }
            type = address.length == 4 ? 1 : 4;
        } else {
            address = host.getBytes(StandardCharsets.US_ASCII);
            if (address.length == 0 || address.length > 255) {
                return null;
            }
            type = 3;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(0);
        bytes.write(0);
        bytes.write(0);
        bytes.write(type);
        if (type == 3) {
            bytes.write(address.length);
        }
        bytes.write(address, 0, address.length);
        // write(int) keeps only the low eight bits, so port 53 is written as 0x00 then 0x35.
        bytes.write(datagram.port >> 8);
        bytes.write(datagram.port);
        bytes.write(datagram.payload, 0, datagram.payload.length);
        return bytes.toByteArray();
    }

    /** The reverse of encodeDatagram; null for fragments and malformed headers. */
    static ProxyUdpDatagram decodeDatagram(byte[] data, int length) {
        // data[2] is FRAG: fragments are dropped. The two RSV bytes are not checked.
        if (length < 4 || data[2] != 0) {
            return null;
        }
        int type = data[3];
        int offset = 4;
        String host;
        try {
            if (type == 3) {
                // ATYP 3 is one length byte followed by the name.
                int size = data[4] & 255;
                host = new String(data, 5, size, StandardCharsets.US_ASCII);
                offset = 5 + size;
            } else {
                // ATYP 1 is 4 address bytes and ATYP 4 is 16. Any other type returns null.
                int size = type == 1 ? 4 : type == 4 ? 16 : -1;
                if (size < 0 || length < offset + size) {
                    return null;
                }
                host = InetAddress.getByAddress(java.util.Arrays.copyOfRange(data, offset, offset + size)).getHostAddress();
                offset += size;
            }
        } catch (IOException | IndexOutOfBoundsException e) {
            return null;
        }
        // Two port bytes must follow the address. The payload is what remains, and it may be
        // empty.
        if (length < offset + 2) {
            return null;
        }
        int port = ((data[offset] & 255) << 8) | (data[offset + 1] & 255);
        return new ProxyUdpDatagram(host, port, java.util.Arrays.copyOfRange(data, offset + 2, length));
    }

    private static String readSocksHost(InputStream in, int type) throws IOException {
        if (type == 3) {
            // One length byte, then that many ASCII bytes.
            return new String(NetworkUtils.readFully(in, NetworkUtils.readFully(in, 1)[0] & 255), StandardCharsets.US_ASCII);
        }
        if (type != 1 && type != 4) {
            return null;
        }
        // getByAddress accepts the 4 or 16 bytes read here and gives the address text.
        return InetAddress.getByAddress(NetworkUtils.readFully(in, type == 1 ? 4 : 16)).getHostAddress();
    }

    /** SOCKS5 reply codes for a failed open, as the netty proxy gives them. */
    static int socksStatus(IOException error) {
        ProxyErrorCode code = error instanceof ProxyTransportException ? ((ProxyTransportException) error).code : null;
        // In SOCKS5 terms, a timeout gives 6 (TTL expired), a DNS failure 4 (host unreachable), an
        // unreachable network 3, and anything else 1 (general failure).
        return code == ProxyErrorCode.upstreamTimeout ? 6 : code == ProxyErrorCode.dnsFailed ? 4 : code == ProxyErrorCode.networkUnreachable ? 3 : 1;
    }

    private static void socksReply(OutputStream out, int status, InetAddress address, int port) throws IOException {
        // With no address the bound address is 0.0.0.0. An IPv6 bound address is written with ATYP
        // 4 and 16 bytes.
        byte[] bound = address == null ? new byte[4] : address.getAddress();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(5);
        reply.write(status);
        reply.write(0);
        reply.write(bound.length == 4 ? 1 : 4);
        reply.write(bound, 0, bound.length);
        reply.write(port >> 8);
        reply.write(port);
        out.write(reply.toByteArray());
        out.flush();
    }

    static int parsePort(String text) {
        try {
            int port = Integer.parseInt(text);
            // Accepts 0 to 65535: "70000", "-1" and "" all give -1.
            return port >= 0 && port <= 65535 ? port : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String stripBrackets(String host) {
        return host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    private static <T extends Throwable> T sneaky(Throwable throwable) throws T {
        // Generics are erased, so the cast never runs and any exception, checked or not, is thrown
        // as it is.
        throw (T) throwable;
    }
}
