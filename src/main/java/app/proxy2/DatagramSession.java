/*
 * Holds one datagram socket for the remote side of a UDP association and moves ProxyUdpDatagram
 * values across it. send looks up each datagram's host through the resolver function and sends the
 * payload to the first address it returns. receive waits up to one second and turns a reply into a
 * ProxyUdpDatagram carrying the sender's address and port. A null from receive only means that
 * second passed with nothing, so it can be polled again. close shuts the socket and logs the
 * session id.
 */
package app.proxy2;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Remote side of a SOCKS5 UDP association: one datagram socket that sends to any target and
 * receives the replies.
 */
public final class DatagramSession implements Closeable {
    public final ProxySessionDescriptor session;
    public final Function1 resolver;
    public final DatagramSocket socket;
    public final Function2 logger;

    public DatagramSession(ProxySessionDescriptor session, Function1 resolver, DatagramSocket socket, Function2 logger) {
        this.session = session;
        this.resolver = resolver;
        this.socket = socket;
        this.logger = logger;
    }

    /** One datagram from the remote side, or null when none came within a second. */
    public ProxyUdpDatagram receive() throws IOException {
        // 65535 bytes covers the largest UDP payload, so no datagram is cut short. The result is
        // copied down to packet.getLength(), so a 512-byte reply gives a 512-byte payload array.
        byte[] buffer = new byte[65535];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        // The timeout is set again on every call, which turns the blocking wait into a poll. Only
        // SocketTimeoutException becomes null; other IOExceptions, such as those from a closed
        // socket, propagate.
        socket.setSoTimeout(1000);
        try {
            socket.receive(packet);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return new ProxyUdpDatagram(packet.getAddress().getHostAddress(), packet.getPort(), Arrays.copyOf(buffer, packet.getLength()));
    }

    public void send(ProxyUdpDatagram datagram) throws IOException {
        InetAddress address;
        try {
            // Only the first resolved address is used. Any exception in the lookup is rethrown as
            // a dnsFailed ProxyTransportException naming the host, including an empty list, which
            // fails at get(0).
            address = ((List<InetAddress>) resolver.invoke(datagram.host)).get(0);
        } catch (Exception e) {
            throw new ProxyTransportException(ProxyErrorCode.dnsFailed, "UDP target lookup failed for " + datagram.host + ": " + e.getMessage(), e);
        }
        socket.send(new DatagramPacket(datagram.payload, datagram.payload.length, address, datagram.port));
    }

    @Override
    public void close() {
        socket.close();
        logger.invoke(Log.DEBUG, "proxy udp session closed sid=" + session.sessionId);
    }
}
