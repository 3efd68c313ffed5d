package nativebridge;

import android.app.PendingIntent;
import android.os.Build;

import io.github.evokelektrique.tunnelforge.ProxyTunnelService;
import io.github.evokelektrique.tunnelforge.TunnelVpnService;

import java.net.Socket;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Several no-argument lambdas merged into one class; kind selects the body. Kind 2 gives the local
 * proxy a new unconnected socket, kind 3 is the native engine's stop action and kind 4 gives the
 * share chooser's PendingIntent flags.
 */
public final class NativeOwnerLock implements Function0 {
    public final int kind;

    public NativeOwnerLock(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 2: {
                // The socket is protected while a VPN session runs, so its traffic bypasses the tunnel.
                Socket socket = new Socket();
                TunnelVpnService vpn = TunnelVpnService.instance;
                if (vpn != null) {
                    vpn.protect(socket);
                }
                return socket;
            }
            case 3: {
                // Stops whichever service holds the engine; its stop path releases the native owner.
                TunnelVpnService vpn = TunnelVpnService.instance;
                if (vpn != null && vpn.hasActiveSession()) {
                    vpn.stopTunnelInternal();
                }
                ProxyTunnelService proxy = ProxyTunnelService.instance;
                if (proxy != null) {
                    proxy.stopTunnel();
                }
                return Unit.INSTANCE;
            }
            default:
                // The chooser fills in the chosen component, which an immutable PendingIntent drops.
                return Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
        }
    }
}
