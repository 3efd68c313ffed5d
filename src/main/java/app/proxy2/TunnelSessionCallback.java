/*
 * Adapts a (level, message) callback to TunnelVpnService.logForAttempt, binding the service and
 * attempt id fixed at construction so each message is logged under that attempt.
 */
package app.proxy2;

import io.github.evokelektrique.tunnelforge.TunnelVpnService;

import kotlin.jvm.functions.Function2;

public final class TunnelSessionCallback implements Function2 {
    public final TunnelVpnService service;
    public final String attemptId;

    public TunnelSessionCallback(TunnelVpnService service, String attemptId) {
        this.service = service;
        this.attemptId = attemptId;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        return TunnelVpnService.logForAttempt(this.service, this.attemptId, (Integer) p1, (String) p2);
    }
}
