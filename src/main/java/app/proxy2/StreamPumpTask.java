/*
 * Background task whose kind picks one of two jobs. Kind 0 watches a control stream and discards
 * its bytes; when that stream ends or fails, or the shared stop flag is set, it sets the flag and
 * closes the datagram socket. Any other kind closes a client socket and then a ProxyTransport.
 * Failures are rethrown unchecked, so the Function0 signature needs no throws clause.
 */
package app.proxy2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

public final class StreamPumpTask implements Function0 {
    public final int kind;
    public final Object context;
    public final Closeable primary;
    public final Closeable secondary;

    public StreamPumpTask(Object context, Closeable closeable, Closeable closeable2, int kind) {
        this.kind = kind;
        this.context = context;
        this.primary = closeable;
        this.secondary = closeable2;
    }

    @Override
    public final Object invoke() {
        try {
            switch (kind) {
                case 0:
                    {
                        AtomicBoolean stopped = (AtomicBoolean) context;
                        BufferedInputStream input = (BufferedInputStream) primary;
                        DatagramSocket datagramSocket = (DatagramSocket) secondary;
                        // Drain the control stream until it ends or the relay stops, then close the datagram socket.
                        while (true) {
                            // Leaving this labeled block by break runs the shutdown steps below
                            // it; only a byte actually read (read >= 0) loops back, and end of
                            // stream (-1) falls through to shutdown.
                            drain: {
                                int read;
                                try {
                                    if (stopped.get()) {
                                        break drain;
                                    }
                                    read = input.read();
                                } catch (IOException e) {
                                    // An IOException is treated like end of stream, not as an
                                    // error.
                                    break drain;
                                } catch (Throwable e) {
                                    // Other failures still set the flag and close the socket
                                    // before propagating, so the datagram side is shut down on
                                    // every exit path.
                                    stopped.set(true);
                                    datagramSocket.close();
                                    throw e;
                                }
                                if (read >= 0) {
                                    continue;
                                }
                            }
                            stopped.set(true);
                            datagramSocket.close();
                            return Unit.INSTANCE;
                        }
                    }
                default:
                    {
                        Socket socket = (Socket) primary;
                        ProxyTransport proxyTransport = (ProxyTransport) secondary;
                        try {
                            // A failure while closing the socket is ignored, so the transport is
                            // still closed.
                            socket.close();
                        } catch (IOException e) {
                        }
                        proxyTransport.close();
                        return Unit.INSTANCE;
                    }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
