// Stand-in for the share plugin's result manager: whoever installs a sink sets eventSink and
// clears callbackConsumed; the share code resolves the pending callback at most once.
package shareplus;

import channels.EventSink;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ShareChannelState {
    /** True while nothing is pending. */
    public final AtomicBoolean callbackConsumed = new AtomicBoolean(true);
    public EventSink eventSink;
}
