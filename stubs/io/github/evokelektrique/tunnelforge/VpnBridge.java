// Stand-in for the native tunnel engine's JNI bridge: the packet half keeps real in-memory
// queues between the proxy packet bridge, the user-space network stack and whoever plays the
// engine (a caller such as a test feeds the inbound side and drains the outbound side); the
// proxy-only tunnel runs on the thread that calls nativeRunProxyTunnel until it is stopped.
// Meanwhile each IPv4/UDP packet the proxy side sends is carried like the engine's tunnel does:
// its payload goes to its destination over a real java.net.DatagramSocket, and each reply comes
// back on the proxy inbound side as an IPv4/UDP packet from that server; other packets are queued.
// The TCP half backs each stack connection handle with a real java.net.Socket on this machine.
package io.github.evokelektrique.tunnelforge;

import android.util.Log;

import app.proxy2.NetworkUtils;
import app.proxy2.ParsedIpv4Packet;
import app.proxy2.ParsedUdpDatagram;
import java.io.IOException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.TimeUnit;

public final class VpnBridge {
    private static volatile boolean proxyPacketBridgeActive;
    // Packets the engine hands to the proxy side, read by nativeReadProxyInboundPacket.
    private static final LinkedBlockingQueue<byte[]> proxyInbound = new LinkedBlockingQueue<>();
    // Packets the proxy side sends into the tunnel, queued by nativeQueueProxyOutboundPacket.
    private static final LinkedBlockingQueue<byte[]> proxyOutbound = new LinkedBlockingQueue<>();
    // Packets injected into the user-space stack, and packets the stack emits.
    private static final LinkedBlockingQueue<byte[]> stackInbound = new LinkedBlockingQueue<>();
    private static final LinkedBlockingQueue<byte[]> stackOutbound = new LinkedBlockingQueue<>();

    private VpnBridge() {
    }

    public static boolean nativeIsProxyPacketBridgeActive() {
        return proxyPacketBridgeActive;
    }

    public static int nativeQueueProxyOutboundPacket(byte[] packet) {
        if (!proxyPacketBridgeActive || packet == null || packet.length == 0) {
            return -1;
        }
        ParsedIpv4Packet ip = NetworkUtils.parseIpv4Packet(packet);
        ParsedUdpDatagram udp = ip == null ? null : NetworkUtils.parseUdpHeader(packet, ip);
        if (udp == null) {
            proxyOutbound.add(packet.clone());
        } else {
            byte[] payload = java.util.Arrays.copyOfRange(packet, udp.payloadOffset, udp.payloadOffset + udp.payloadLength);
            long run = proxyTunnelRun;
            Thread relay = new Thread(() -> relayUdp(run, ip, udp, payload), "proxy-udp-relay");
            relay.setDaemon(true);
            relay.start();
        }
        return 0;
    }

    /** Sends payload from the packet's source to its destination; replies go inbound until 5 s pass without one. */
    private static void relayUdp(long run, ParsedIpv4Packet ip, ParsedUdpDatagram udp, byte[] payload) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.connect(new InetSocketAddress(ip.destinationIp, udp.destinationPort));
            socket.setSoTimeout(5000);
            socket.send(new DatagramPacket(payload, payload.length));
            byte[] buffer = new byte[65507];
            while (true) {
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                socket.receive(reply);
                byte[] packet = NetworkUtils.buildUdpPacket(ip.destinationIp, ip.sourceIp, udp.destinationPort, udp.sourcePort,
                        java.util.Arrays.copyOf(buffer, reply.getLength()));
                synchronized (proxyTunnelLock) {
                    if (!proxyPacketBridgeActive || proxyTunnelRun != run) {
                        return;
                    }
                    proxyInbound.add(packet);
                }
            }
        } catch (IOException e) {
            // Timed out, unreachable or refused: the flow ends, as a dropped datagram would.
        }
    }

    public static byte[] nativeReadProxyInboundPacket(int max) {
        if (!proxyPacketBridgeActive) {
            return null;
        }
        try {
            return truncate(proxyInbound.poll(20, TimeUnit.MILLISECONDS), max);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public static int nativeGvisorInjectInbound(byte[] packet) {
        if (packet == null || packet.length == 0) {
            return -1;
        }
        stackInbound.add(packet.clone());
        return 0;
    }

    public static byte[] nativeGvisorReadOutbound(int max, int timeoutMs) {
        try {
            return truncate(stackOutbound.poll(Math.max(timeoutMs, 0), TimeUnit.MILLISECONDS), max);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    private static final Object proxyTunnelLock = new Object();
    private static volatile long proxyTunnelRun;

    /**
     * Runs the engine's proxy-only tunnel on the calling thread until nativeStopProxyTunnel. The
     * proxy packet bridge is active meanwhile; at the end it goes down and drops what is queued.
     * Returns 0 after a stop, -1 when a tunnel already runs, -2 when interrupted.
     */
    public static int nativeRunProxyTunnel() {
        long run;
        synchronized (proxyTunnelLock) {
            if (proxyPacketBridgeActive) {
                return -1;
            }
            run = ++proxyTunnelRun;
            proxyPacketBridgeActive = true;
        }
        int rc = 0;
        synchronized (proxyTunnelLock) {
            try {
                while (proxyPacketBridgeActive && proxyTunnelRun == run) {
                    proxyTunnelLock.wait();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                rc = -2;
            }
            if (proxyTunnelRun == run) {
                proxyPacketBridgeActive = false;
                proxyInbound.clear();
                proxyOutbound.clear();
                stackInbound.clear();
                stackOutbound.clear();
            }
        }
        return rc;
    }

    public static void nativeStopProxyTunnel() {
        synchronized (proxyTunnelLock) {
            proxyPacketBridgeActive = false;
            proxyTunnelLock.notifyAll();
        }
    }

    // TCP connections of the stack, by handle.
    private static final ConcurrentHashMap<Long, Socket> tcpSockets = new ConcurrentHashMap<>();
    private static final AtomicLong nextTcpHandle = new AtomicLong(1);

    /**
     * Opens a TCP connection to host:port within timeoutMs. Returns a handle (> 0), or -1 timeout,
     * -2 refused, -3 unknown host, -4 no route, -5 other failure.
     */
    public static long nativeGvisorTcpOpen(String host, int port, int timeoutMs) {
        InetSocketAddress address = new InetSocketAddress(host, port);
        if (address.isUnresolved()) {
            return -3;
        }
        Socket socket = new Socket();
        try {
            socket.connect(address, timeoutMs);
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            return e instanceof SocketTimeoutException ? -1 : e instanceof ConnectException ? -2 : e instanceof NoRouteToHostException ? -4 : -5;
        }
        long handle = nextTcpHandle.getAndIncrement();
        tcpSockets.put(handle, socket);
        return handle;
    }

    /** Up to max bytes; null when nothing came within timeoutMs, an empty array at end of stream. */
    public static byte[] nativeGvisorTcpRead(long handle, int max, int timeoutMs) throws IOException {
        Socket socket = tcpSocket(handle);
        socket.setSoTimeout(Math.max(timeoutMs, 1));
        byte[] buffer = new byte[max];
        int n;
        try {
            n = socket.getInputStream().read(buffer);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return n < 0 ? new byte[0] : java.util.Arrays.copyOf(buffer, n);
    }

    /** Writes all of data; returns its length. */
    public static int nativeGvisorTcpWrite(long handle, byte[] data) throws IOException {
        Socket socket = tcpSocket(handle);
        socket.getOutputStream().write(data);
        socket.getOutputStream().flush();
        return data.length;
    }

    public static void nativeGvisorTcpClose(long handle) {
        Socket socket = tcpSockets.remove(handle);
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static Socket tcpSocket(long handle) throws IOException {
        Socket socket = tcpSockets.get(handle);
        if (socket == null) {
            throw new IOException("tcp handle " + handle + " already closed");
        }
        return socket;
    }

    // Hooks for the side that plays the engine and the user-space stack.


    /** The engine delivers a packet from the tunnel to the proxy side. */
    public static void deliverProxyInbound(byte[] packet) {
        proxyInbound.add(packet.clone());
    }

    /** The engine takes the next packet the proxy side sent into the tunnel, or null. */
    public static byte[] takeProxyOutbound(long timeoutMs) throws InterruptedException {
        return proxyOutbound.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** The user-space stack takes the next injected packet, or null. */
    public static byte[] takeStackInbound(long timeoutMs) throws InterruptedException {
        return stackInbound.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** The user-space stack emits a packet towards the tunnel. */
    public static void emitStackOutbound(byte[] packet) {
        stackOutbound.add(packet.clone());
    }

    // VPN mode: the engine owns the TUN device, sends TCP to the local SOCKS5 port and hands every
    // DNS query packet (IPv4/UDP to port 53) to the service, which answers with a reply packet.
    private static volatile boolean vpnStackRunning;
    private static volatile kotlin.jvm.functions.Function2 vpnCallback;
    private static final LinkedBlockingQueue<byte[]> vpnDnsQueries = new LinkedBlockingQueue<>();
    private static final LinkedBlockingQueue<byte[]> vpnDnsReplies = new LinkedBlockingQueue<>();

    /** Starts the VPN stack on the TUN descriptor (-1: none); callback gets (level, message). 0 = ok. */
    public static int nativeStartVpnStack(int tunFd, int socksPort, kotlin.jvm.functions.Function2 callback) {
        vpnDnsQueries.clear();
        vpnDnsReplies.clear();
        vpnCallback = callback;
        vpnStackRunning = true;
        callback.invoke(Log.INFO, "vpn stack started tunFd=" + tunFd + " socksPort=" + socksPort);
        return 0;
    }

    public static void nativeStopVpnStack() {
        if (vpnStackRunning) {
            vpnStackRunning = false;
            vpnCallback.invoke(Log.INFO, "vpn stack stopped");
        }
        vpnDnsQueries.clear();
    }

    /** The next DNS query packet of the stack, or null when none came within the timeout. */
    public static byte[] nativeReadVpnDnsQuery(int timeoutMs) {
        if (!vpnStackRunning) {
            return null;
        }
        try {
            return vpnDnsQueries.poll(Math.max(timeoutMs, 0), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** The service's reply packet goes back into the tunnel. 0 = ok. */
    public static int nativeWriteVpnDnsReply(byte[] packet) {
        if (!vpnStackRunning || packet == null || packet.length == 0) {
            return -1;
        }
        vpnDnsReplies.add(packet.clone());
        return 0;
    }

    /** An app in the tunnel sends a DNS query packet. */
    public static void deliverVpnDnsQuery(byte[] packet) {
        vpnDnsQueries.add(packet.clone());
    }

    /** The app in the tunnel takes the next reply packet, or null. */
    public static byte[] takeVpnDnsReply(long timeoutMs) throws InterruptedException {
        return vpnDnsReplies.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    private static byte[] truncate(byte[] packet, int max) {
        if (packet == null || packet.length <= max) {
            return packet;
        }
        return java.util.Arrays.copyOf(packet, max);
    }
}
