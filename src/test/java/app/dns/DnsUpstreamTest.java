/*
 * Tests DnsUpstream against local DNS servers under Robolectric. They check TCP failover between
 * addresses, including the route preference and failure time it records. They check the fallback
 * from a broken protected socket to the unprotected route, with a cooldown driven by an injected
 * clock. The last test answers over DNS over TLS using a freshly generated self-signed
 * certificate.
 */
package app.dns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.proxy2.DnsUpstreamPreference;
import app.proxy2.Protocol;
import app.proxy2.RouteKey;
import app.proxy2.TimedRouteKey;
import app.proxy2.UpstreamRoute;
import app.proxy2.UpstreamServer;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import kotlin.jvm.functions.Function0;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DnsUpstreamTest {
    /**
     * ANSWER is the reply LoopbackDns builds for QUERY; results are compared byte for byte.
     */
    private static final byte[] QUERY = LoopbackDns.query(0x1234), ANSWER = LoopbackDns.answer(QUERY);
    private static final Protocol TCP = Protocol.dnsOverTcp;
    /**
     * Counts how often the client asks for a socket to be protected.
     */
    private final AtomicInteger protects = new AtomicInteger();
    private boolean breakProtectedSockets;

    /**
     * The socket check always reports success, even when breakProtectedSockets has closed the
     * socket, so the client only finds out when the connect fails.
     */
    private DnsUpstream client() {
        return LoopbackDns.upstream(new ArrayList<>(), socket -> {
            protects.incrementAndGet();
            if (breakProtectedSockets) {
                kotlin.io.CloseableKt.closeFinally(socket, null); // the protected socket cannot connect
            }
            return true;
        });
    }

    // UDP answers are covered through NetworkUtils.forwardWithUpstreamFailover (DnsSettingsAndForwardingTest)
    private static UpstreamServer server(Protocol protocol, int port, String... ips) {
        return new UpstreamServer("localhost", protocol, ips[0], Arrays.asList(ips), "localhost", "localhost", "/dns-query", port);
    }

    @SuppressWarnings("unchecked")
    private static <K, V> Map<K, V> map(Object field) {
        return (Map<K, V>) field;
    }

    @Test
    public void answersOverTcpFromTheNextCandidateWhenOneIsDead() throws Exception {
        try (ServerSocket tcp = LoopbackDns.tcp()) {
            int port = tcp.getLocalPort();
            DnsUpstream client = client();
            // nothing listens on 127.0.0.2, so both of its routes are refused
            assertArrayEquals(ANSWER, client.resolve(QUERY, server(TCP, port, "127.0.0.2", "127.0.0.1")));
            assertEquals(new DnsUpstreamPreference("127.0.0.1", UpstreamRoute.Protected),
                    map(client.keysetOrPreferredRoutes).get(new RouteKey("localhost", TCP, port)));
            assertTrue(map(client.templateOrRouteFailures).containsKey(new TimedRouteKey("localhost", TCP, port, "127.0.0.2")));
        }
    }

    @Test
    public void protectedConnectFailureFallsBackToVpnRouteAndCoolsDown() throws Exception {
        try (ServerSocket tcp = LoopbackDns.tcp()) {
            int port = tcp.getLocalPort();
            // Clock at 1000 ms: the failed protected connect stores 1000 + 60000 = 61000 as its
            // cooldown end.
            long[] now = {1_000};
            breakProtectedSockets = true;
            DnsUpstream client = client();
            client.masterKeyUriOrClock = (Function0<Long>) () -> now[0];
            UpstreamServer server = server(TCP, port, "127.0.0.1");
            Map<RouteKey, DnsUpstreamPreference> preferred = map(client.keysetOrPreferredRoutes);
            Map<TimedRouteKey, Long> cooldowns = map(client.templateOrRouteFailures);
            TimedRouteKey cooldown = new TimedRouteKey("localhost", TCP, port, "127.0.0.1");

            assertArrayEquals(ANSWER, client.resolve(QUERY, server));
            assertEquals(61_000L, (long) cooldowns.get(cooldown));
            assertEquals(UpstreamRoute.UnprotectedFallback, preferred.get(new RouteKey("localhost", TCP, port)).route);
            // The stored unprotected preference is used, so protect is not called again.
            client.resolve(QUERY, server); // the VPN route that worked last goes first
            preferred.clear();
            // With the preference cleared and now at 1000, which is before 61000, the protected
            // route is still skipped, so protects stays 1.
            client.resolve(QUERY, server); // within the cooldown the protected route is skipped
            assertEquals(1, protects.get());
            // 61001 is past the cooldown, so the protected route is tried again (protects becomes
            // 2), fails, and gets a new end of 61001 + 60000 = 121001.
            now[0] = 61_001;
            preferred.clear();
            assertArrayEquals(ANSWER, client.resolve(QUERY, server));
            assertEquals(2, protects.get());
            assertEquals(121_001L, (long) cooldowns.get(cooldown));
        }
    }

    @Test
    public void dnsOverTlsAnswersFromTrustedLocalEndpoint() throws Exception {
        File file = new File(System.getProperty("java.io.tmpdir"), "dns-test-" + System.nanoTime() + ".p12");
        // Creates a PKCS12 keystore with an EC key for CN and SAN localhost, valid for 2 days; the
        // file is deleted once it is loaded.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "localhost",
                "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", "changeit").inheritIO().start();
        assertTrue(keytool.waitFor(60, TimeUnit.SECONDS) && keytool.exitValue() == 0);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file)) {
            store.load(in, "changeit".toCharArray());
        }
        file.delete();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as trust store, so the self-signed certificate is trusted.
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        SSLContext previous = SSLContext.getDefault();
        // Installed as the JVM default only for this exchange; the finally block puts the old
        // default back for other tests.
        SSLContext.setDefault(tls);
        // TLS server socket on an ephemeral loopback port with a backlog of 50.
        try (ServerSocket dot = LoopbackDns.stream(tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress()))) {
            assertArrayEquals(ANSWER, client().resolve(QUERY, server(Protocol.dnsOverTls, dot.getLocalPort(), "127.0.0.1")));
        } finally {
            SSLContext.setDefault(previous);
        }
    }
}
