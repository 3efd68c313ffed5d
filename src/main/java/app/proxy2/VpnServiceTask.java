/*
 * Defers a TunnelVpnService call for a named tunnel and its thread to whichever executor runs it:
 * action 0 invokes the static handleTunnelThread, and any other action calls
 * handleNativeTunnelReady on the service.
 */
package app.proxy2;

import io.github.evokelektrique.tunnelforge.TunnelVpnService;

public final class VpnServiceTask implements Runnable {
    public final int action;
    public final TunnelVpnService service;
    public final String tunnelName;
    public final Thread thread;

    public VpnServiceTask(TunnelVpnService service, String tunnelName, Thread thread, int action) {
        this.action = action;
        this.service = service;
        this.tunnelName = tunnelName;
        this.thread = thread;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0 -> TunnelVpnService.handleTunnelThread(service, tunnelName, thread);
            default -> {
                service.handleNativeTunnelReady(tunnelName, thread);
            }
        }
    }
}
