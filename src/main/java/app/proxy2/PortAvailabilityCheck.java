/*
 * Tests whether a TCP port can be bound on every host in a list. It is wrapped as a Kotlin
 * two-argument function reference, so callers pass a port number and a host list and get back a
 * Boolean.
 */
package app.proxy2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class PortAvailabilityCheck extends FunctionReferenceImpl implements Function2 {
    public PortAvailabilityCheck(int arity, Object receiver, Class owner, String name, String signature, int flags, int unused) {
        super(arity, receiver, owner, name, signature, flags);
    }

    // Binds the port on every host to see whether it is free; the sockets are closed again afterwards.
    @Override
    public final Object invoke(Object p1, Object p2) {
        int port = ((Number) p1).intValue();
        List list = (List) p2;
        ArrayList<ServerSocket> sockets = new ArrayList<>();
        try {
            // Duplicate hosts are removed first, because a second bind to the same address and
            // port would fail and report a free port as taken. An empty host list opens no socket
            // and yields true.
            for (String host : (List<String>) CollectionsKt.distinct(list)) {
                ServerSocket socket = new ServerSocket(port, 1024, InetAddress.getByName(host));
                socket.setReuseAddress(true);
                sockets.add(socket);
            }
            return Boolean.TRUE;
        } catch (IOException | SecurityException e) {
            return Boolean.FALSE;
        } finally {
            // All sockets stay open until this point, so each host has to accept the port while
            // the earlier hosts still hold it.
            for (ServerSocket socket : sockets) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
