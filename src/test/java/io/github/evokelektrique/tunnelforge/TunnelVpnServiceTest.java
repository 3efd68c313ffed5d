/*
 * Runs the whole VPN tunnel service under Robolectric against a loopback DNS server built with
 * LoopbackDns. start binds that server, starts the service with an attempt id, UDP DNS at DNS_HOST
 * and ports 0, then idles the main looper until the service reports connected. The tests check DNS
 * forwarding from the stack, including the SERVFAIL answer once the upstream is gone, the status
 * map, the mode-switch stop, and how the shared native engine passes between owners. tearDown uses
 * both fields without checks, so every test must call start.
 */
package io.github.evokelektrique.tunnelforge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.dns.LoopbackDns;
import app.proxy2.NativeShareHandler;
import app.proxy2.NativeTunnelOwner;
import app.proxy2.NetworkUtils;
import app.proxy2.ProxyEngineHolder;
import app.proxy2.TunnelUtils;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TunnelVpnServiceTest {
    // DNS servers are asked on port 53; this loopback address keeps clear of local resolvers.
    static final String DNS_HOST = "127.31.0.53";
    private ServiceController<TunnelVpnService> controller;
    private DatagramSocket dns;

    @After
    public void tearDown() {
        controller.destroy();
        dns.close();
    }

    private TunnelVpnService start(String attemptId) throws Exception {
        // The LoopbackDns wrapper is kept so that tearDown, or a test, can close the upstream.
        dns = LoopbackDns.udp(new DatagramSocket(new InetSocketAddress(DNS_HOST, 53)));
        Intent intent = new Intent().putExtra("attemptId", attemptId)
                .putExtra("dnsServer1Host", DNS_HOST).putExtra("dnsServer1Protocol", "dnsOverUdp")
                .putExtra("httpPort", 0).putExtra("socksPort", 0);
        controller = Robolectric.buildService(TunnelVpnService.class, intent).create().startCommand(0, 1);
        TunnelVpnService service = controller.get();
        // Waits at most 5 s. Idling runs whatever the service posted to the main looper, which
        // Robolectric does not run on its own.
        for (int i = 0; i < 100 && !service.connectedEmitted.get(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(service.connectedEmitted.get());
        return service;
    }

    static byte[] dnsQueryPacket(int id) {
        return NetworkUtils.buildUdpPacket("10.0.0.2", "198.18.0.1", 40000, 53, LoopbackDns.query(id));
    }

    @Test
    public void sessionForwardsDnsFromTheStackAndServesTheLocalProxy() throws Exception {
        start("a1");
        Map<?, ?> status = TunnelUtils.buildStatus();
        try (Socket client = new Socket(InetAddress.getLoopbackAddress(), (Integer) status.get("proxyExposureHttpPort"))) {
            assertTrue(client.isConnected());
        }
        VpnBridge.deliverVpnDnsQuery(dnsQueryPacket(0x1234));
        byte[] reply = VpnBridge.takeVpnDnsReply(10_000);
        assertNotNull(reply);
        // Offset 28 skips the 20-byte IPv4 header and the 8-byte UDP header, so the int holds the
        // DNS id 0x1234 and flags 0x8180: a response with recursion desired and available and
        // rcode 0.
        assertEquals(0x12348180, java.nio.ByteBuffer.wrap(reply, 28, 4).getInt());
        // With the upstream gone the stack still gets an answer: SERVFAIL.
        dns.close();
        VpnBridge.deliverVpnDnsQuery(dnsQueryPacket(0x4321));
        // A longer wait, since the failed upstream lookup must finish first. The expected 0x8182
        // is the same flags with rcode 2 (SERVFAIL).
        reply = VpnBridge.takeVpnDnsReply(20_000);
        assertNotNull(reply);
        assertEquals(0x43218182, java.nio.ByteBuffer.wrap(reply, 28, 4).getInt());
        // The failure does not cost the session its engine ownership.
        assertEquals(new NativeTunnelOwner("vpnTunnel", "a1"), ProxyEngineHolder.engine.owner);
    }

    @Test
    public void statusAndStopForModeSwitch() throws Exception {
        // Before any start there is no status, and stopForModeSwitch reports that nothing was
        // stopped.
        assertNull(TunnelUtils.buildStatus());
        assertFalse(TunnelUtils.stopForModeSwitch("none"));
        TunnelVpnService service = start("a2");
        Map<?, ?> status = TunnelUtils.buildStatus();
        assertEquals("connected", status.get("tunnelState"));
        assertEquals("a2", status.get("attemptId"));
        assertEquals("vpnTunnel", status.get("connectionMode"));
        assertEquals(service.localProxyRuntime.config.socksPort, status.get("proxyExposureSocksPort"));
        // True means a session was stopped; after that the session, its local proxy runtime,
        // engine ownership and status are all gone.
        assertTrue(TunnelUtils.stopForModeSwitch("test"));
        assertFalse(service.hasActiveSession());
        assertNull(service.localProxyRuntime);
        assertNull(ProxyEngineHolder.engine.owner);
        assertNull(TunnelUtils.buildStatus());
    }

    @Test
    public void engineIsHandedOverBetweenModes() throws Exception {
        // The start waits while the other mode holds the engine, and its wait stops only that holder.
        NativeTunnelOwner proxyOwner = new NativeTunnelOwner("proxy", "p1");
        // The proxy owner holds the engine first, so start has to wait until the thread below
        // releases it after 500 ms.
        assertTrue(NativeShareHandler.acquireNativeOwner(ProxyEngineHolder.engine, proxyOwner, "proxy start"));
        new Thread(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignored) {
            }
            ProxyEngineHolder.engine.releaseNativeOwner(proxyOwner, "proxy stopped");
        }).start();
        TunnelVpnService service = start("a3");
        // A second owner stops the running session and takes the engine.
        NativeTunnelOwner next = new NativeTunnelOwner("proxy", "p2");
        // Succeeding here means the new owner took the engine away from the running VPN session.
        assertTrue(NativeShareHandler.acquireNativeOwner(ProxyEngineHolder.engine, next, "mode switch"));
        assertFalse(service.hasActiveSession());
        assertEquals(next, ProxyEngineHolder.engine.owner);
        // Releases the engine so later tests find it free.
        ProxyEngineHolder.engine.releaseNativeOwner(next, "done");
    }
}
