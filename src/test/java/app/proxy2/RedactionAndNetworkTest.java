/*
 * Pins the output of LogRedactor.redact on secrets, URLs, addresses and stack traces, and the
 * results of NetworkUtils classification and of a multi-key TunnelStatus sort. Each assertion
 * compares against a literal expected string or list, so any change in redaction text or in sort
 * keys shows up as an exact mismatch.
 */
package app.proxy2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function1;

import org.junit.Test;

public class RedactionAndNetworkTest {
    @Test
    public void secretsAndHostsAreRedactedAndLocalNamesStay() {
        // Values after password= and Token: are masked up to the next comma or space, while
        // keyset=x is left alone even though it starts with "key".
        assertEquals("password=[REDACTED], Token: [REDACTED] keyset=x", LogRedactor.redact("password=hunter2, Token: abc.def keyset=x"));
        assertEquals("url=https://[REDACTED]@[REDACTED_HOST]:8443/dns-query", LogRedactor.redact("url=https://u:p@dns.example.com:8443/dns-query"));
        assertEquals("host=127.0.0.1 server=[REDACTED_HOST] sni=localhost", LogRedactor.redact("host=127.0.0.1 server=dns.example sni=localhost"));
        assertEquals("connect [REDACTED_HOST]:853 via 10.0.0.2 and 198.18.0.1 failed",
                LogRedactor.redact("connect 1.2.3.4:853 via 10.0.0.2 and 198.18.0.1 failed"));
        // Only the host in the exception message is masked; the dotted class and file names in the
        // frame line stay intact.
        String trace = "java.io.IOException: by a.example.net\n\tat app.proxy2.Net.run(Net.kt:1)";
        assertEquals(trace.replace("a.example.net", "[REDACTED_HOST]"), LogRedactor.redact(trace));
    }

    @Test
    public void networksClassifyAsTheHiddenLiteralsMakeThemAndSortByRank() {
        assertTrue(NetworkUtils.isTunnelInterfaceName("wlan0"));
        assertEquals(NetworkType.HOTSPOT, NetworkUtils.resolveNetworkType("rmnet0", null));
        List<TunnelStatus> networks = new ArrayList<>(List.of(
                new TunnelStatus(NetworkType.OTHER, true, true, "a", "x"),
                new TunnelStatus(NetworkType.WIFI, false, true, "b", "x"),
                new TunnelStatus(NetworkType.WIFI, true, false, "c", "x"),
                new TunnelStatus(NetworkType.WIFI, true, true, "d", "y"),
                new TunnelStatus(NetworkType.WIFI, true, true, "d", "x")));
        // compareBy applies the five selectors in array order, each one breaking ties left by the
        // earlier ones. The expected list puts the OTHER entry last and c (true,false) before b
        // (false,true). It also puts detail x before y between the otherwise equal d entries.
        Function1[] keys = {new MappingFunction(7), new MappingFunction(8), new MappingFunction(9), new MappingFunction(10), new MappingFunction(11)};
        networks.sort(ComparisonsKt.compareBy(keys));
        List<String> order = new ArrayList<>();
        networks.forEach(status -> order.add(status.label + status.detail));
        assertEquals(List.of("dx", "dy", "cx", "bx", "ax"), order);
    }
}
