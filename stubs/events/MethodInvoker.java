// Stand-in for a Flutter method channel towards the Dart side (the Flutter engine is not served):
// invoke passes each call to the listener that plays the Dart side, and answers notImplemented
// when none is registered, as a channel without a Dart handler does.
package events;

import channel.ResultDispatcher;

public final class MethodInvoker {
    /** The Dart side of the channel. */
    public interface Listener {
        void onMethodCall(String method, Object arguments, ResultDispatcher.Result result);
    }

    private volatile Listener listener;

    /** name: the channel's name, which only the Flutter engine routes by. */
    public MethodInvoker(String name) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void invoke(String method, Object arguments, ResultDispatcher.Result result) {
        Listener current = listener;
        if (current == null) {
            if (result != null) {
                result.notImplemented();
            }
            return;
        }
        current.onMethodCall(method, arguments, result);
    }
}
