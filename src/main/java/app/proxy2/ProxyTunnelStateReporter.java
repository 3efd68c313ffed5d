/*
 * Adapts a three-argument callback into ProxyTunnelService.reportTerminalState, passing the
 * attempt id, state and detail in that order.
 */
package app.proxy2;

import io.github.evokelektrique.tunnelforge.ProxyTunnelService;
import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

public final class ProxyTunnelStateReporter implements Function3 {
    public final ProxyTunnelService service;

    public ProxyTunnelStateReporter(ProxyTunnelService proxyTunnelService) {
        this.service = proxyTunnelService;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        ProxyTunnelService proxyTunnelService = this.service;
        // Each argument is cast to String and null-checked before the service call, so a null or
        // non-String argument throws and nothing is reported.
        String terminalAttemptId = (String) obj;
        String state = (String) obj2;
        String detail = (String) obj3;
        Intrinsics.checkNotNullParameter(terminalAttemptId, "terminalAttemptId");
        Intrinsics.checkNotNullParameter(state, "state");
        Intrinsics.checkNotNullParameter(detail, "detail");
        proxyTunnelService.reportTerminalState(terminalAttemptId, state, detail);
        return Unit.INSTANCE;
    }
}
