package app.proxy2;

/**
 * A parsed https DNS-over-HTTPS endpoint. path already holds the "?query" part; port is the
 * explicit one or 443.
 */
public final class ParsedDohUrl {
    public final String url;
    public final String host;
    public final String authority;
    public final String path;
    public final int port;

    public ParsedDohUrl(String url, String host, String authority, String path, int port) {
        this.url = url;
        this.host = host;
        this.authority = authority;
        this.path = path;
        this.port = port;
    }
}
