package app.proxy2;

import java.util.List;

/**
 * The transport of one upstream DNS server. id is the name the settings carry, label the short tag
 * in logs ("host[UDP]"), defaultPort the port used when the server names none.
 */
public enum Protocol {
    dnsOverUdp("UDP", 53),
    dnsOverTcp("TCP", 53),
    dnsOverTls("DoT", 853),
    dnsOverHttps("DoH", 443);

    public static final List<Protocol> protocols = List.of(values());

    public final String id;
    public final String label;
    public final int defaultPort;

    Protocol(String label, int defaultPort) {
        this.id = name();
        this.label = label;
        this.defaultPort = defaultPort;
    }
}
