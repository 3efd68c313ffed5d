package nativebridge;

import android.app.PendingIntent;
import android.os.Build;

import app.proxy2.NativeTunnelOwner;
import app.proxy2.ProxyEngineHolder;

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
                // Stops the service that holds the engine, never the one that waits for it; its
                // stop path releases the native owner.
                NativeTunnelOwner holder;
                synchronized (ProxyEngineHolder.engine.lock) {
                    holder = (NativeTunnelOwner) ProxyEngineHolder.engine.owner;
                }
                TunnelVpnService vpn = TunnelVpnService.instance;
                ProxyTunnelService proxy = ProxyTunnelService.instance;
                if (holder != null && "vpnTunnel".equals(holder.mode)) {
                    if (vpn != null) {
                        vpn.stopTunnelInternal();
                    }
                } else if (holder != null && proxy != null) {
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
