/*
 * Pumps datagrams from a DatagramSession back to the local UDP client until a shared stop flag is
 * set. Each received datagram is encoded by LocalProxyRuntime and sent to the client address
 * currently held in the shared AtomicReference. The flag is set on exit, so any other holder of it
 * sees that the pump has ended.
 */
package app.proxy2;

import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class UdpRelayPump implements Function0 {
    public final AtomicBoolean stopped;
    public final DatagramSession session;
    public final LocalProxyRuntime runtime;
    public final AtomicReference clientAddress;
    public final DatagramSocket socket;

    public UdpRelayPump(AtomicBoolean atomicBoolean, DatagramSession datagramSession, LocalProxyRuntime localProxyRuntime, AtomicReference atomicReference, DatagramSocket datagramSocket) {
        this.stopped = atomicBoolean;
        this.session = datagramSession;
        this.runtime = localProxyRuntime;
        this.clientAddress = atomicReference;
        this.socket = datagramSocket;
    }

    @Override
    public final Object invoke() {
        AtomicBoolean atomicBoolean = this.stopped;
        DatagramSession datagramSession = this.session;
        LocalProxyRuntime localProxyRuntime = this.runtime;
        AtomicReference atomicReference = this.clientAddress;
        DatagramSocket datagramSocket = this.socket;
        try {
            while (!atomicBoolean.get()) {
                ProxyUdpDatagram datagram = datagramSession.receive();
                // A null receive result is skipped, and the loop checks the stop flag again.
                if (datagram == null) {
                    continue;
                }
                byte[] encoded = LocalProxyRuntime.encodeDatagram(datagram);
                if (encoded == null) {
                    continue;
                }
                InetSocketAddress inetSocketAddress = (InetSocketAddress) atomicReference.get();
                // Until a client address is known, encoded datagrams are dropped rather than
                // queued.
                if (inetSocketAddress == null) {
                    continue;
                }
                datagramSocket.send(new DatagramPacket(encoded, encoded.length, inetSocketAddress.getAddress(), inetSocketAddress.getPort()));
            }
        } catch (SocketException e) {
        } catch (IOException e2) {
            // A SocketException ends the pump without logging; other I/O errors are logged at WARN
            // only if the flag was not already set, which keeps shutdown quiet.
            if (!atomicBoolean.get()) {
                localProxyRuntime.log(Log.WARN, "proxy udp remote pump error: " + e2.getMessage());
            }
        } finally {
            // Set on every exit, including errors.
            atomicBoolean.set(true);
        }
        return Unit.INSTANCE;
    }
}
