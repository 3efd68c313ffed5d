/*
 * Zero-argument callback whose kind picks one of two unrelated jobs. Kind 0 half-closes the output
 * side of a TCP session's socket and returns Unit. Any other kind returns a share-provider
 * authority string built from a package name.
 */
package app.proxy2;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;
import java.net.Socket;

public final class SocketCloseCallable implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final Object owner;

    public SocketCloseCallable(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        Object owner = this.owner;
        switch (kind) {
            case 0:
                {
                    Socket socket = ((TcpSessionImpl) owner).socket;
                    try {
                        // Ends only the sending direction, so the socket can still be read. An
                        // IOException, such as one from an already closed socket, is ignored.
                        socket.shutdownOutput();
                    } catch (IOException e) {}
                    return kotlin.Unit.INSTANCE;
                }
            default:
                {
                    NativeShareHandler handler = (NativeShareHandler) owner;
                    // The activity in lock is preferred, with context as the fallback. For a
                    // package app.demo the result is app.demo.flutter.share_provider.
                    Context activity = (Activity) handler.lock;
                    if (activity == null) {
                        activity = (Context) handler.context;
                    }
                    return util.HashUtil.concat(activity.getPackageName(), ".flutter.share_provider");
                }
        }
    }
}
