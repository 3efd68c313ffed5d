// Stand-in for the Flutter plugin's main-thread result wrapper: it hands each answer of a method
// call to the wrapped Result on the main looper, as the Flutter engine requires.
package channel;

import android.os.Handler;
import android.os.Looper;

import app.proxy2.TunnelWorker;

public final class ResultDispatcher {
    /** The answer side of one method call (success, error or not implemented). */
    public interface Result {
        void success(Object result);

        void error(String code, String message, Object details);

        void notImplemented();
    }

    public final Result result;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ResultDispatcher(Result result) {
        this.result = result;
    }

    public void success(Object value) {
        handler.post(() -> result.success(value));
    }

    public void error(String code, String message, Object details) {
        handler.post(new TunnelWorker(this, code, message, details, 6));
    }

    public void notImplemented() {
        handler.post(result::notImplemented);
    }
}
