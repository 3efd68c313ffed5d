/*
 * Holds one NativeShareHandler, built once at class load, which every getEngine call returns.
 */
package app.proxy2;

import nativebridge.NativeOwnerLock;

public abstract class ProxyEngineHolder {
    public static final NativeShareHandler engine = new NativeShareHandler(new NativeOwnerLock(3));

    public static NativeShareHandler getEngine() {
        return engine;
    }
}
