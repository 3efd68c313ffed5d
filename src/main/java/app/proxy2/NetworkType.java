package app.proxy2;

/**
 * The kind of a local network. Declaration order is the rank used when sorting networks.
 */
public enum NetworkType {
    HOTSPOT,
    WIFI,
    ETHERNET,
    CELLULAR,
    OTHER
}
