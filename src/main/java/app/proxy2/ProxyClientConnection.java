/*
 * Bundles a client socket with the input and output streams used over it, so they travel as one
 * value. Equality, hashing and the text form cover all three fields.
 */
package app.proxy2;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import kotlin.jvm.internal.Intrinsics;

public final class ProxyClientConnection {

    public final Socket socket;

    public final InputStream input;

    public final OutputStream output;

    /**
     * Only the socket is checked for null; the streams are stored as passed and are not taken from
     * the socket here.
     */
    public ProxyClientConnection(Socket socket, InputStream inputStream, OutputStream outputStream) {
        Intrinsics.checkNotNullParameter(socket, "socket");
        this.socket = socket;
        this.input = inputStream;
        this.output = outputStream;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ProxyClientConnection)) {
            return false;
        }
        ProxyClientConnection that = (ProxyClientConnection) obj;
        if (!Intrinsics.areEqual(this.socket, that.socket) || !Intrinsics.areEqual(this.input, that.input) || !Intrinsics.areEqual(this.output, that.output)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = this.socket.hashCode();
        // Mixes the fields in order with multiplier 31: (socket*31 + input)*31 + output.
        return this.output.hashCode() + ((this.input.hashCode() + (result * 31)) * 31);
    }

    @Override
    public String toString() {
        return "ProxyClientConnection(socket=" + this.socket + ", input=" + this.input + ", output=" + this.output + ")";
    }
}
