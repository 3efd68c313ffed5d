/*
 * Two-argument log callback that prefixes each message with the attempt label and forwards it to
 * VpnTunnelEvents.
 */
package app.proxy2;

import io.github.evokelektrique.tunnelforge.VpnTunnelEvents;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class TunnelLogger implements Function2 {
    public final int kind;
    public final String label;

    public TunnelLogger(String label, int kind) {
        this.kind = kind;
        this.label = label;
    }

    @Override
    public final Object invoke(Object level, Object text) {
        // Level must be a Number and text a non-null String; the priority is the level's int
        // value.
        int priority = ((Number) level).intValue();
        String label = this.label;
        String message = (String) text;
        switch (this.kind) {
            // All three branches do the same thing, so kind does not change the output: tag
            // ProxyTunnelService, message prefixed by TunnelLog.formatAttempt(label), and source
            // kotlin.
            case 0:
                Intrinsics.checkNotNullParameter(message, "message");
                VpnTunnelEvents.emit(priority, "ProxyTunnelService", TunnelLog.formatAttempt(label) + message, "kotlin");
                break;
            case 1:
                Intrinsics.checkNotNullParameter(message, "message");
                VpnTunnelEvents.emit(priority, "ProxyTunnelService", TunnelLog.formatAttempt(label) + message, "kotlin");
                break;
            default:
                Intrinsics.checkNotNullParameter(message, "message");
                VpnTunnelEvents.emit(priority, "ProxyTunnelService", TunnelLog.formatAttempt(label) + message, "kotlin");
                break;
        }
        return Unit.INSTANCE;
    }
}
