/*
 * Stateless class exposing one shared instance through INSTANCE.
 */
package app.proxy2;

public final class NoOpHolder {

    public static final NoOpHolder INSTANCE = new NoOpHolder();
}
