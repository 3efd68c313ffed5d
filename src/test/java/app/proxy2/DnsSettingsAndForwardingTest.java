/*
 * Checks how DNS server settings pass from Intent extras through TunnelUtils and DnsServerUtils
 * into UpstreamServer entries. It also checks that NetworkUtils forwards a raw IPv4/UDP DNS packet
 * to a list of upstreams, moving past one that does not answer. The forwarding test builds the
 * packet with buildUdpPacket and hands it to forwardWithUpstreamFailover together with a
 * DnsUpstream from LoopbackDns. It then parses the returned packet's IP and UDP headers to compare
 * addresses, ports and payload.
 */
package app.proxy2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import app.dns.DnsUpstream;
import app.dns.LoopbackDns;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DnsSettingsAndForwardingTest {
    private static final Protocol UDP = Protocol.dnsOverUdp, TCP = Protocol.dnsOverTcp, DOH = Protocol.dnsOverHttps;

    private static DnsServerConfig dns(String host, Protocol protocol) {
        return new DnsServerConfig(host, protocol);
    }

    @Test
    public void settingsFromIntentDropUnsetAndDuplicateServers() {
        // an unknown protocol id is plain UDP; the second entry is the first one again
        Intent intent = new Intent().putExtra("dnsServer1Host", "localhost").putExtra("dnsServer1Protocol", "unknown")
                .putExtra("dnsServer2Host", " localhost ").putExtra("dnsServer2Protocol", "dnsOverUdp");
        // The two entries normalize to the same host and protocol, so only one is kept. An intent
        // with no server extras gives an empty list.
        assertEquals(List.of(dns("localhost", UDP)), TunnelUtils.dnsServersFromIntent(intent));
        assertEquals(List.of(), TunnelUtils.dnsServersFromIntent(new Intent()));
    }

    @Test
    public void normalizationKeepsValidEntriesOncePerProtocol() {
        List<DnsServerConfig> in = List.of(dns("localhost", UDP), dns("localhost", TCP),
                dns("-a.example", UDP), dns("a..example", UDP), dns("a.example:53", TCP), dns("a.example/x", UDP),
                // normalizeIpv4 never matches (its delimiter is hidden), so an IPv4 literal passes as a DoT hostname
                dns("127.0.0.1", Protocol.dnsOverTls), dns("http://a.example", DOH), dns("https://u@a.example", DOH),
                dns("a.example", DOH), dns("a.example:8443", DOH), dns("HTTPS://a.example/q?x=1", DOH));
        // The expected output drops the entries with a leading hyphen, an empty label, a port or a
        // path on a plain protocol, an http scheme, and user info. localhost stays once for UDP
        // and once for TCP, because duplicates are counted per protocol. "a.example:8443" gains a
        // trailing slash, the HTTPS scheme is lowercased, and the input order is kept.
        assertEquals(List.of(dns("localhost", UDP), dns("localhost", TCP), dns("127.0.0.1", Protocol.dnsOverTls),
                dns("a.example", DOH), dns("a.example:8443/", DOH), dns("https://a.example/q?x=1", DOH)),
                DnsServerUtils.normalizeServers(in));
    }

    @Test
    public void resolveServersGivesIpv4Candidates() throws IOException {
        List<UpstreamServer> servers = DnsServerUtils.resolveServers(List.of(dns("127.0.0.1", UDP), dns("localhost", TCP),
                dns("https://localhost:8443/q?x=1", DOH)));
        UpstreamServer udp = servers.get(0), doh = servers.get(2);
        // localhost over TCP resolves to the single IPv4 candidate 127.0.0.1.
        assertEquals(List.of("127.0.0.1"), servers.get(1).resolvedIpv4Candidates);
        // The UDP entry takes default port 53. The DoH URL is split into its TLS hostname, an
        // authority that keeps the port, a path that keeps the query, and port 8443.
        assertEquals(Arrays.asList("127.0.0.1", 53, "localhost", "localhost:8443", "/q?x=1", 8443),
                Arrays.asList(udp.resolvedIpv4, udp.port(), doh.tlsHostname, doh.requestAuthority, doh.requestPath, doh.port()));
    }

    // the first upstream is a port that was just closed
    private static DnsUpstream upstream(DatagramSocket... answering) throws IOException {
        List<Integer> ports = new ArrayList<>();
        // Closing this socket at the end of the try leaves a port that no responder reads. It goes
        // first in the list, so forwarding has to move on to the next upstream.
        try (DatagramSocket dead = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            ports.add(dead.getLocalPort());
        }
        List<UpstreamServer> servers = new ArrayList<>();
        for (DatagramSocket socket : answering) {
            ports.add(socket.getLocalPort());
        }
        for (int port : ports) {
            servers.add(new UpstreamServer("127.0.0.1", UDP, "127.0.0.1", List.of("127.0.0.1"), "", "", "", port));
        }
        // The predicate accepts every stream socket.
        return LoopbackDns.upstream(servers, socket -> true);
    }

    @Test
    public void queryPacketGetsReplyFromFirstUpstreamThatAnswers() throws Exception {
        byte[] query = LoopbackDns.query(7);
        try (DatagramSocket udp = LoopbackDns.udp()) {
            byte[] reply = NetworkUtils.forwardWithUpstreamFailover(
                    NetworkUtils.buildUdpPacket("127.0.0.2", "127.0.0.1", 40000, 53, query), upstream(udp));
            ParsedIpv4Packet ip = NetworkUtils.parseIpv4Packet(reply);
            ParsedUdpDatagram datagram = NetworkUtils.parseUdpHeader(reply, ip);
            // the reply's source literal is hidden, and an empty host is the loopback address
            assertEquals(Arrays.asList("127.0.0.1", "127.0.0.2", 53, 40000),
                    Arrays.asList(ip.sourceIp, ip.destinationIp, datagram.sourcePort, datagram.destinationPort));
            // The payload after the UDP header equals the responder's answer byte for byte, so
            // forwarding leaves the DNS message unchanged.
            assertArrayEquals(LoopbackDns.answer(query), Arrays.copyOfRange(reply, datagram.payloadOffset, reply.length));
        }
    }
}
