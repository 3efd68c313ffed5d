package app.proxy2;

/**
 * Handler a caller may attach to a transport with setHandler; transports only keep it.
 */
public interface ProxyTransportHandler {
}
