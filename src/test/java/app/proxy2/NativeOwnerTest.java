/*
 * Checks how NativeShareHandler hands one native engine between two NativeTunnelOwner values, each
 * a mode name with an attempt id, through acquire, release and stop calls. Results are read from
 * engine.owner and engine.pendingOwner and from log lines under tag NativeTunnelSession, which
 * Robolectric's ShadowLog captures.
 */
package app.proxy2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import nativebridge.NativeOwnerLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NativeOwnerTest {
    private final NativeShareHandler engine = new NativeShareHandler(new NativeOwnerLock(3));
    private final NativeTunnelOwner vpn = new NativeTunnelOwner("vpnTunnel", "a1");
    private final NativeTunnelOwner proxy = new NativeTunnelOwner("proxyTunnel", "p1");

    /**
     * Lines are matched by prefix, so fields later in a log line do not affect the check.
     */
    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("NativeTunnelSession").stream().anyMatch(item -> item.msg.startsWith(text));
    }

    @Test
    public void busyOwnerThatDoesNotStopMakesTheNextOneTimeOut() {
        assertTrue(NativeShareHandler.acquireNativeOwner(engine, vpn, "start"));
        // The owner itself may acquire again at once.
        assertTrue(NativeShareHandler.acquireNativeOwner(engine, vpn, "again"));
        long started = System.currentTimeMillis();
        // No service holds the engine, so the stop action frees nothing and the wait runs out.
        assertFalse(NativeShareHandler.acquireNativeOwner(engine, proxy, "switch"));
        // The refused acquire took at least 12 s, so the wait ran out in full before it gave up.
        assertTrue(System.currentTimeMillis() - started >= 12_000);
        assertTrue(logged("native owner busy currentMode=vpnTunnel currentAttempt=a1 nextMode=proxyTunnel"));
        assertTrue(logged("native owner acquire timed out currentMode=vpnTunnel currentAttempt=a1 stoppingMode= "));
        // After the timeout, vpn still owns the engine and no pending owner is left behind.
        assertEquals(vpn, engine.owner);
        assertEquals(null, engine.pendingOwner);
    }

    @Test
    public void staleReleaseAndStopForAnotherOwnerAreIgnored() {
        assertTrue(NativeShareHandler.acquireNativeOwner(engine, vpn, "start"));
        // The mode matches but the attempt id does not, so this release does not match the current
        // owner and ownership stays.
        engine.releaseNativeOwner(new NativeTunnelOwner("vpnTunnel", "old"), "late");
        assertEquals(vpn, engine.owner);
        assertTrue(logged("native owner release ignored requestedMode=vpnTunnel requestedAttempt=old"));
        // A stop for another owner is ignored; a stop for anyone runs the stop action.
        engine.stopNativeOwner(proxy, "wrong");
        assertTrue(logged("native owner stop ignored requestedMode=proxyTunnel"));
        engine.stopNativeOwner(null, "any");
        assertTrue(logged("native owner stop mode=vpnTunnel attempt=a1 reason=any"));
    }
}
