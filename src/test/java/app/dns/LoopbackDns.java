/*
 * Runs small loopback DNS responders on daemon threads and builds DnsUpstream instances for the
 * forwarding tests. query makes a fixed 24-byte query carrying a chosen id. answer turns a query
 * into its response by rewriting only the flag bytes. udp and stream each serve up to 20 exchanges
 * through serve. upstream wires a server list to a Robolectric TunnelVpnService and to a
 * ProxySocketCheck whose stream-socket decision the caller supplies.
 */
package app.dns;

import app.proxy2.ProxySocketCheck;
import app.proxy2.TunnelSessionCallback;
import app.proxy2.UpstreamServer;
import io.github.evokelektrique.tunnelforge.TunnelVpnService;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import org.robolectric.Robolectric;

/** Small DNS responders on 127.0.0.1 for the tests: each returns the query flagged as a response. */
public final class LoopbackDns {
    /**
     * One request and reply of a responder. Any IOException it throws ends that responder's
     * thread.
     */
    interface Step {
        void run() throws IOException;
    }

    /** protect stands in for VpnService.protect(Socket). */
    public static DnsUpstream upstream(List<UpstreamServer> servers, Predicate<Socket> protect) {
        TunnelVpnService service = Robolectric.buildService(TunnelVpnService.class).get();
        // Datagram sockets are always allowed; only stream sockets go through the caller's
        // predicate.
        return new DnsUpstream(servers, new TunnelSessionCallback(service, "t1"), new ProxySocketCheck() {
            public boolean canUseDatagram(DatagramSocket socket) {
                return true;
            }

            public boolean canUseSocket(Socket socket) {
                return protect.test(socket);
            }
        });
    }

    /**
     * The header holds the id big-endian in bytes 0 and 1 (id 7 gives 0, 7), flags 0x0100 with
     * recursion desired, one question and zero other records. The question is the name a.test in
     * length-prefixed labels, then type 1 and class 1.
     */
    public static byte[] query(int id) {
        return new byte[] {(byte) (id >> 8), (byte) id, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0,
                1, 'a', 4, 't', 'e', 's', 't', 0, 0, 1, 0, 1};
    }

    public static byte[] answer(byte[] query) {
        byte[] answer = query.clone();
        // 0x81 sets the response bit and keeps recursion desired; 0x80 sets recursion available
        // with result code 0. The id, counts and question stay as they were, so the reply matches
        // its query and carries no answer records.
        answer[2] = (byte) 0x81;
        answer[3] = (byte) 0x80;
        return answer;
    }

    public static DatagramSocket udp() throws IOException {
        return udp(new DatagramSocket(0, InetAddress.getLoopbackAddress()));
    }

    public static DatagramSocket udp(DatagramSocket socket) throws IOException {
        // With a 20-second timeout, a receive that gets nothing throws, and that ends the
        // responder thread.
        socket.setSoTimeout(20_000);
        serve(() -> {
            DatagramPacket packet = new DatagramPacket(new byte[512], 512);
            socket.receive(packet);
            // Only the received length is copied. A datagram longer than the 512-byte buffer
            // arrives cut short.
            byte[] answer = answer(Arrays.copyOf(packet.getData(), packet.getLength()));
            socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
        });
        return socket;
    }

    /** A length-prefixed DNS responder: plain TCP, or DNS-over-TLS for an SSLServerSocket. */
    public static ServerSocket stream(ServerSocket server) throws IOException {
        server.setSoTimeout(20_000);
        serve(() -> {
            try (Socket client = server.accept()) {
                DataInputStream in = new DataInputStream(client.getInputStream());
                // Each connection carries one query in DNS-over-TCP framing: a two-byte big-endian
                // length, then the message. The reply uses the same framing, and the connection
                // closes after it.
                byte[] query = new byte[in.readUnsignedShort()];
                in.readFully(query);
                byte[] answer = answer(query);
                DataOutputStream out = new DataOutputStream(client.getOutputStream());
                out.writeShort(answer.length);
                out.write(answer);
                out.flush();
            }
        });
        return server;
    }

    public static ServerSocket tcp() throws IOException {
        return stream(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()));
    }

    static void serve(Step step) {
        Thread thread = new Thread(() -> {
            // Each responder handles at most 20 exchanges. It stops earlier at the first
            // IOException, whether from a timeout or a closed socket.
            for (int i = 0; i < 20; i++) {
                try {
                    step.run();
                } catch (IOException closedOrTimedOut) {
                    return;
                }
            }
        });
        // Daemon threads do not keep the JVM alive while a responder is still blocked in receive
        // or accept.
        thread.setDaemon(true);
        thread.start();
    }
}
