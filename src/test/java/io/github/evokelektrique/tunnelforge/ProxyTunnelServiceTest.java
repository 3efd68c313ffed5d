/*
 * Exercises the proxy-only tunnel service under Robolectric with real loopback sockets and the
 * VpnBridge packet queues. Each test starts the service through start, which passes a loopback DNS
 * server and protocol in the Intent and keeps the ServiceController so the @After hook can destroy
 * whatever is still running. The tests cover the HTTP CONNECT and SOCKS5 ports, packets crossing
 * the bridge in both directions, name lookups sent through the bridge to the configured server,
 * refusal of non-UDP DNS, and teardown when the native engine exits by itself.
 */
package io.github.evokelektrique.tunnelforge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Log;

import app.proxy2.NetworkUtils;
import app.proxy2.ProxyEngineHolder;
import app.proxy2.ProxyRuntimeConfig;
import app.proxy2.RetryableFailure;
import app.proxy2.TerminalFailure;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ProxyTunnelServiceTest {
    // The resolver asks port 53; this loopback address keeps clear of local resolvers and TunnelVpnServiceTest.
    static final String DNS_HOST = "127.31.0.54";
    /**
     * Set by start and cleared by tests that destroy the service themselves; null tells stop there
     * is nothing left to destroy.
     */
    private ServiceController<ProxyTunnelService> controller;

    /**
     * Runs onCreate and then onStartCommand with flags 0 and start id 1, so the returned service
     * is already serving its ports.
     */
    private ProxyTunnelService start(String dnsProtocol) {
        Intent intent = new Intent()
                .putExtra("dnsServer1Host", DNS_HOST)
                .putExtra("dnsServer1Protocol", dnsProtocol)
                .putExtra("suppressUpstreamHttpErrors", false);
        controller = Robolectric.buildService(ProxyTunnelService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    @After
    public void stop() {
        // Guards both the case where a test never called start and the case where it already
        // destroyed the service and cleared the field.
        if (controller != null) {
            controller.destroy();
        }
    }

    @Test
    public void startServesProxyPortsAndStopReleasesEngine() throws Exception {
        // Port 0 picks a free port, and binding to loopback keeps the target local; it is
        // listening before the service starts, so the CONNECT below has somewhere to go.
        ServerSocket target = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        ProxyTunnelService service = start("dnsOverUdp");
        ProxyRuntimeConfig config = service.activeConfig;
        assertTrue(VpnBridge.nativeIsProxyPacketBridgeActive());
        int port = target.getLocalPort();
        // (the SOCKS5 port is used in proxiedNameResolvesThroughBridgeAndReachesTarget)
        try (Socket http = new Socket("127.0.0.1", config.httpPort)) {
            // A five-second read timeout makes a stalled proxy fail the test instead of hanging
            // it.
            http.setSoTimeout(5000);
            http.getOutputStream().write(("CONNECT 127.0.0.1:" + port + " HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            // 39 is exactly the length of the expected answer: the 35-character status line plus
            // two CRLF pairs. readNBytes blocks until it has that many bytes, so asking for more
            // would wait until the timeout.
            String answer = new String(http.getInputStream().readNBytes(39), StandardCharsets.US_ASCII);
            assertEquals("HTTP/1.1 200 Connection Established\r\n\r\n", answer);
            // The tunnel relays both ways.
            try (Socket far = target.accept()) {
                far.setSoTimeout(5000);
                http.getOutputStream().write('a');
                assertEquals('a', far.getInputStream().read());
                far.getOutputStream().write('b');
                assertEquals('b', http.getInputStream().read());
            }
        }
        // The service is destroyed here rather than in stop so the teardown can be checked below;
        // clearing the field keeps stop from destroying it a second time.
        controller.destroy();
        controller = null;
        target.close();
        assertTrue(service.stopped);
        // Destroying the service must also close the packet bridge and release the shared engine's
        // owner.
        assertFalse(VpnBridge.nativeIsProxyPacketBridgeActive());
        assertNull(ProxyEngineHolder.engine.owner);
    }

    @Test
    public void inboundPacketIsInjectedAndOutboundReachesBridge() throws Exception {
        start("dnsOverUdp");
        // A DNS-shaped reply that no query waits for is not claimed by the filter.
        byte[] inbound = NetworkUtils.buildUdpPacket("127.0.0.1", "198.18.0.1", 53, 40000, new byte[12]);
        VpnBridge.deliverProxyInbound(inbound);
        assertArrayEquals(inbound, VpnBridge.takeStackInbound(2000));
        byte[] outbound = NetworkUtils.buildUdpPacket("198.18.0.1", "127.0.0.1", 40000, 9, new byte[] {1});
        // Offset 9 of the IPv4 header is the protocol byte. The checksums are left as built,
        // because the assertion only compares bytes.
        outbound[9] = 1; // ICMP: stays queued (the bridge relays UDP itself)
        VpnBridge.emitStackOutbound(outbound);
        assertArrayEquals(outbound, VpnBridge.takeProxyOutbound(2000));
    }

    @Test
    public void proxiedNameResolvesThroughBridgeAndReachesTarget() throws Exception {
        ServerSocket target = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        int port = target.getLocalPort();
        // The accepting thread ignores its errors, so closing target later also ends an accept
        // that is still waiting.
        new Thread(() -> {
            try (Socket client = target.accept()) {
                client.getOutputStream().write('!');
            } catch (Exception ignored) {
            }
        }).start();
        ProxyTunnelService service = start("dnsOverUdp");
        try (Socket socks = new Socket("127.0.0.1", service.activeConfig.socksPort);
                DatagramSocket server = new DatagramSocket(new InetSocketAddress(DNS_HOST, 53))) {
            socks.setSoTimeout(5000);
            server.setSoTimeout(5000);
            DataInputStream in = new DataInputStream(socks.getInputStream());
            OutputStream out = socks.getOutputStream();
            // SOCKS5 greeting: version 5, one method offered, method 0 (no authentication). The
            // next line reads the two-byte choice.
            out.write(new byte[] {5, 1, 0});
            in.readFully(new byte[2]);
            // CONNECT request: version 5, command 1, reserved 0, address type 3 (domain name),
            // then the name length, 8 for "svc.test".
            out.write(new byte[] {5, 1, 0, 3, 8});
            out.write("svc.test".getBytes(StandardCharsets.US_ASCII));
            // Port in big-endian order; for example, port 40000 (0x9C40) is sent as 0x9C, 0x40.
            out.write(new byte[] {(byte) (port >> 8), (byte) port});
            // The name's query crosses the bridge to the configured server.
            DatagramPacket query = new DatagramPacket(new byte[512], 512);
            server.receive(query);
            byte[] dns = Arrays.copyOf(query.getData(), query.getLength());
            // The 16 extra bytes hold the single answer record appended below.
            byte[] reply = Arrays.copyOf(dns, dns.length + 16);
            // Sets the QR bit so the copy of the query becomes a response.
            reply[2] |= (byte) 0x80;
            // Byte 7 is the low byte of the answer count, which becomes 1.
            reply[7] = 1;
            System.arraycopy(new byte[] {(byte) 0xc0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 127, 0, 0, 1}, 0, reply, dns.length, 16);
            server.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
            // 10 bytes is the SOCKS5 reply carrying an IPv4 bound address. Byte 1 is the status,
            // and 0 means success.
            byte[] connected = new byte[10];
            in.readFully(connected);
            assertEquals(0, connected[1]);
            assertEquals('!', in.read());
        }
        target.close();
        // The reply was claimed by the filter, not injected into the stack.
        assertNull(VpnBridge.takeStackInbound(200));
        // Without a reply the lookup times out and may be retried.
        assertTrue(ProxyTunnelService.resolveIpv4("gone.test") instanceof RetryableFailure);
    }

    @Test
    public void resolverRefusesNonUdpUpstream() throws Exception {
        start("dnsOverTcp");
        // Unlike the timeout case, a non-UDP upstream gives a terminal failure, and the message
        // must match exactly.
        assertEquals(new TerminalFailure("Only DNS-over-UDP is supported in proxy-only gVisor resolver."), ProxyTunnelService.resolveIpv4("svc.test"));
    }

    @Test
    public void engineExitReportsTerminalStateAndStops() throws Exception {
        ProxyTunnelService service = start("dnsOverUdp");
        // The port is read now so it can be probed after the service is gone.
        int httpPort = service.activeConfig.httpPort;
        // Stops the native side directly, so the service has to notice the exit by itself.
        VpnBridge.nativeStopProxyTunnel();
        // Polls for up to 100 × 50 ms = 5 s and stops early once the owner is cleared.
        for (int i = 0; i < 100 && ProxyEngineHolder.engine.owner != null; i++) {
            Thread.sleep(50);
        }
        assertTrue(service.stopped);
        assertNull(ProxyEngineHolder.engine.owner);
        // Even a return code of 0 is logged as a terminal failed state.
        assertTrue(ShadowLog.getLogsForTag("ProxyTunnelService").stream()
                .anyMatch(item -> item.type == Log.ERROR && item.msg.contains("proxy tunnel terminal state=failed detail=native proxy tunnel exited rc=0")));
        // A one-second connect that succeeds means the port is still open and throws
        // AssertionError, which the ConnectException catch does not swallow. Only a refused
        // connection passes.
        try (Socket closed = new Socket()) {
            closed.connect(new java.net.InetSocketAddress("127.0.0.1", httpPort), 1000);
            throw new AssertionError("proxy port still open");
        } catch (java.net.ConnectException expected) {
        }
    }
}
