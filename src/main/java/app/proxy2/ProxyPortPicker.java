/*
 * Chooses a distinct HTTP and SOCKS port pair that binds on all given hosts. It prefers the
 * requested pair and falls back to random pairs. The outcome is reported in a ProxyPortSelection,
 * or as null when no pair is found.
 */
package app.proxy2;

import java.util.List;

import kotlin.random.Random;

public final class ProxyPortPicker {
    public static final ProxyPortPicker INSTANCE = new ProxyPortPicker();

    // Uses the requested ports if both are free on all hosts, otherwise tries up to five random pairs.
    public static ProxyPortSelection pickPortPair(int httpPort, int socksPort, List<String> hosts) {
        PortAvailabilityCheck portAvailabilityCheck = new PortAvailabilityCheck(2, INSTANCE, ProxyPortPicker.class, "isAvailableOnAllHosts", "isAvailableOnAllHosts(ILjava/util/List;)Z", 0, 0);
        // The requested pair is kept only if the ports differ, both lie in 1..65535 and both bind;
        // for example 8080 and 8080 goes straight to the random path.
        if (httpPort != socksPort && 1 <= httpPort && httpPort < 65536 && 1 <= socksPort && socksPort < 65536 && ((Boolean) portAvailabilityCheck.invoke(Integer.valueOf(httpPort), hosts)).booleanValue() && ((Boolean) portAvailabilityCheck.invoke(Integer.valueOf(socksPort), hosts)).booleanValue()) {
            return new ProxyPortSelection(httpPort, socksPort, false);
        }
        for (int attempt = 0; attempt < 5; attempt++) {
            // The upper bound is exclusive, so candidates lie in 32000..65000. A busy HTTP
            // candidate, or a SOCKS candidate equal to it, still uses up one of the five attempts.
            int httpCandidate = Random.Default.nextInt(32000, 65001);
            if (((Boolean) portAvailabilityCheck.invoke(Integer.valueOf(httpCandidate), hosts)).booleanValue()) {
                int socksCandidate = Random.Default.nextInt(32000, 65001);
                if (socksCandidate != httpCandidate && ((Boolean) portAvailabilityCheck.invoke(Integer.valueOf(socksCandidate), hosts)).booleanValue()) {
                    return new ProxyPortSelection(httpCandidate, socksCandidate, true);
                }
            }
        }
        // After five failed attempts the caller gets null rather than a selection.
        return null;
    }
}
