/*
 * Two checks, one for stream sockets and one for datagram sockets, each reporting whether a socket
 * can be used.
 */
package app.proxy2;

import java.net.DatagramSocket;
import java.net.Socket;

public interface ProxySocketCheck {
    boolean canUseDatagram(DatagramSocket socket);

    boolean canUseSocket(Socket socket);
}
