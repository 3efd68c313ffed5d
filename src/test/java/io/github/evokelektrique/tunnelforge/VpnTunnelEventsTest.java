/*
 * Checks how VpnTunnelEvents delivers events to the Dart side over a MethodInvoker channel, and
 * how MainActivity answers Dart calls. An event sent with no channel, answered with an error, or
 * thrown on by the listener is logged as an event_drop line, which dropped looks up in ShadowLog.
 * tearDown clears the static channel so a listener does not carry over into the next test.
 */
package io.github.evokelektrique.tunnelforge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import channel.ResultDispatcher;
import events.MethodInvoker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class VpnTunnelEventsTest {
    private final List<String> answers = new ArrayList<>();
    /**
     * Turns each answer into one string ("ok " plus the result, the error code, or "none") so all
     * answers can be compared in order.
     */
    private final ResultDispatcher.Result recorder = new ResultDispatcher.Result() {
        public void success(Object result) {
            answers.add("ok " + result);
        }

        public void error(String code, String message, Object details) {
            answers.add(code);
        }

        public void notImplemented() {
            answers.add("none");
        }
    };

    @After
    public void tearDown() {
        VpnTunnelEvents.channel = null;
    }

    private static boolean dropped(String reason) {
        // A prefix match, so a reason only needs to give its leading fields.
        return ShadowLog.getLogsForTag("VpnTunnelEvents").stream().anyMatch(item -> item.msg.startsWith("event_drop reason=" + reason));
    }

    @Test
    public void eventsReachTheListenerRedactedOrAreDropped() {
        VpnTunnelEvents.log(4, "T", "no channel yet", "kotlin");
        assertTrue(dropped("no_listener method=log"));

        List<Object> received = new ArrayList<>();
        VpnTunnelEvents.channel = new MethodInvoker("tunnel/events");
        // On the first call received grows to 2 and the listener answers with error E1; on the
        // second it grows to 4 and throws.
        VpnTunnelEvents.channel.setListener((method, arguments, result) -> {
            received.add(method);
            received.add(arguments);
            if (received.size() > 2) {
                throw new IllegalStateException("dart side gone");
            }
            result.error("E1", "bad event", null);
        });
        VpnTunnelEvents.log(5, "TunnelVpnService", "upstream host=dns.example.org token=abc", "kotlin");
        VpnTunnelEvents.emit(3, "T", "second", "kotlin");
        // Nothing arrives until the main looper is idled, so delivery is posted rather than made
        // inline.
        assertTrue(received.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("log", received.get(0));
        Map<?, ?> event = (Map<?, ?>) received.get(1);
        assertEquals(5, event.get("level"));
        assertEquals("TunnelVpnService", event.get("tag"));
        // Both the host value and the token value are replaced with markers.
        assertEquals("upstream host=[REDACTED_HOST] token=[REDACTED]", event.get("message"));
        assertEquals("kotlin", event.get("source"));
        // The Android log gets the same redacted text under the event's own tag.
        assertEquals("upstream host=[REDACTED_HOST] token=[REDACTED]", ShadowLog.getLogsForTag("TunnelVpnService").get(0).msg);
        assertTrue(dropped("dart_error code=E1 msg=bad event"));
        // The throwing call is the second one, made by emit, yet its drop line names method log.
        assertTrue(dropped("invoke_exception method=log err=IllegalStateException:dart side gone"));
    }

    @Test
    public void activityAnswersDartCalls() {
        // Running setup is what installs VpnTunnelEvents.channel.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(VpnTunnelEvents.channel);
        // A second, unstarted activity is enough to call onMethodCall directly.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        activity.onMethodCall("status", null, recorder);
        activity.onMethodCall("stopForModeSwitch", null, recorder);
        activity.onMethodCall("other", null, recorder);
        shadowOf(Looper.getMainLooper()).idle();
        // With no tunnel, status answers null, stopForModeSwitch answers TUNNEL_ERROR, and an
        // unknown method is not implemented; the answers are read only after idling.
        assertEquals(List.of("ok null", "TUNNEL_ERROR", "none"), answers);
    }
}
