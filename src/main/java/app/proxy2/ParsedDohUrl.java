package app.proxy2;

import java.util.Objects;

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

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ParsedDohUrl)) {
            return false;
        }
        ParsedDohUrl that = (ParsedDohUrl) other;
        return Objects.equals(url, that.url) && Objects.equals(host, that.host)
                && Objects.equals(authority, that.authority) && Objects.equals(path, that.path)
                && port == that.port;
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, host, authority, path, port);
    }

    @Override
    public String toString() {
        return "ParsedDohUrl(url=" + url + ", host=" + host + ", authority=" + authority + ", path=" + path
                + ", port=" + port + ")";
    }
}
