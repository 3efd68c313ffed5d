/*
 * Zero-argument callback with two jobs chosen by kind. Kind 0 half-closes the output of a proxy
 * client's socket. Any other kind serves one accepted socket through a proxy transport: it wraps
 * the socket and its streams in a ProxyClientConnection, passes that to transport.serve, then
 * closes the transport and after it the socket. The first failure is thrown only after both are
 * closed. Later close failures are attached to it as suppressed exceptions by closeFinally.
 */
package app.proxy2;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public final class SocketStreamCallable implements kotlin.jvm.functions.Function0 {
    /**
     * 0 selects the half-close. Any other value selects the serve-and-close path.
     */
    public final int kind;
    /**
     * A TcpSessionImpl for kind 0, the accepted Socket otherwise.
     */
    public final Closeable closeable;
    /**
     * The ProxyClientConnection for kind 0, the ProxyTransport otherwise.
     */
    public final Object owner;

    public SocketStreamCallable(Closeable closeable, Object owner, int kind) {
        this.kind = kind;
        this.closeable = closeable;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.kind) {
                case 0:
                    {
                        TcpSessionImpl session = (TcpSessionImpl) this.closeable;
                        Socket socket = ((ProxyClientConnection) this.owner).socket;
                        // Dereferences session, so a null closeable fails here with
                        // NullPointerException.
                        session.getClass();
                        try {
                            // An IOException is ignored, so a client socket that is already closed
                            // does not fail the callback.
                            socket.shutdownOutput();
                        } catch (IOException e) {}
                        return kotlin.Unit.INSTANCE;
                    }
                default:
                    {
                        Socket socket = (Socket) this.closeable;
                        ProxyTransport transport = (ProxyTransport) this.owner;
                        Throwable failure;
                        // both the transport and the socket are closed, each passing on any earlier failure
                        establishedBlock:
                        {
                            try {
                                // A null socket throws NullPointerException here and takes the
                                // same failure path as an error from serve.
                                kotlin.jvm.internal.Intrinsics.checkNotNull(socket);
                                InputStream inputStream = socket.getInputStream();
                                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(inputStream, "getInputStream(...)");
                                OutputStream outputStream = socket.getOutputStream();
                                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(outputStream, "getOutputStream(...)");
                                // The close steps below start only after serve returns or throws.
                                transport.serve(new ProxyClientConnection(socket, inputStream, outputStream));
                            } catch (Throwable error) {
                                // Rethrowing error through the nested catches brings it to
                                // failure. On the way, closeFinally closes the transport and adds
                                // any close exception to error as suppressed.
                                try {
                                    throw error;
                                } catch (Throwable hostError) {
                                    try {
                                        kotlin.io.CloseableKt.closeFinally(transport, error);
                                        throw hostError;
                                    } catch (Throwable suppressedError) {
                                        failure = suppressedError;
                                        break establishedBlock;
                                    }
                                }
                            }
                            try {
                                // Reached only when serve returned normally. If this close throws,
                                // that error becomes failure, so the socket is still closed below.
                                transport.close();
                            } catch (Throwable closeError) {
                                failure = closeError;
                                break establishedBlock;
                            }
                            // On full success the socket is closed last. An exception from this
                            // close leaves through the outer catch.
                            socket.close();
                            return kotlin.Unit.INSTANCE;
                        }
                        // The finally runs before failure propagates. closeFinally closes the
                        // socket and attaches any close exception to failure.
                        try {
                            throw failure;
                        } finally {
                            kotlin.io.CloseableKt.closeFinally(socket, failure);
                        }
                    }
            }
        } catch (Throwable throwable) {
            // Passes checked exceptions on unchanged, although invoke declares none.
            throw rethrow(throwable);
        }
    }

    /**
     * The cast to T is erased at run time, and T is inferred as RuntimeException at the call, so
     * any throwable leaves unchanged and without a throws clause.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
