/*
 * Makes stop double as close, so try-with-resources stops the object, and close throws no
 * IOException.
 */
package app.proxy2;

import java.io.Closeable;

public interface StoppableCloseable extends Closeable {
    void stop();

    @Override
    default void close() {
        stop();
    }
}
