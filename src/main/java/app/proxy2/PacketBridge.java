/*
 * Tracks whether the native proxy packet bridge can take outbound packets. awaitBridgeActive sets
 * the active flag once native code reports ready, stop clears it, and queueOutbound refuses
 * packets while the flag is off.
 */
package app.proxy2;

import io.github.evokelektrique.tunnelforge.VpnBridge;

public final class PacketBridge {
    public volatile boolean active;

    public final void stop() {
        this.active = false;
    }

    // Polls for up to a second until the native proxy packet bridge reports itself active.
    public final boolean awaitBridgeActive() {
        long deadline = System.currentTimeMillis() + 1000L;
        while (System.currentTimeMillis() < deadline) {
            if (VpnBridge.nativeIsProxyPacketBridgeActive()) {
                this.active = true;
                return true;
            }
            try {
                Thread.sleep(25L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // A last check after the deadline catches a bridge that came up during the final 25 ms
        // sleep.
        if (!VpnBridge.nativeIsProxyPacketBridgeActive()) {
            return false;
        }
        this.active = true;
        return true;
    }

    /**
     * Returns true only when the bridge is active, the packet is non-empty and the native queue
     * call returns 0; an empty array never reaches native code.
     */
    public final boolean queueOutbound(byte[] packet) {
        return this.active && packet.length != 0 && VpnBridge.nativeQueueProxyOutboundPacket(packet) == 0;
    }
}
