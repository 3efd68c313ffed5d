/*
 * IOException tagged with a ProxyErrorCode; only the message is null-checked, so the code may be
 * null.
 */
package app.proxy2;

import kotlin.jvm.internal.Intrinsics;
import java.io.IOException;

public final class ProxyTransportException extends IOException {
    public final ProxyErrorCode code;

    public ProxyTransportException(ProxyErrorCode proxyErrorCode, String message, Exception cause) {
        super(message, cause);
        Intrinsics.checkNotNullParameter(message, "message");
        this.code = proxyErrorCode;
    }
}
