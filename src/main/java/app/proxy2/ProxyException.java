/*
 * IOException with a message and a cause, so IOException handlers also catch it.
 */
package app.proxy2;

import java.io.IOException;

public final class ProxyException extends IOException {
    public ProxyException(String message, Throwable cause) {
        super(message, cause);
    }
}
