/*
 * Static helpers for the VPN tunnel service. They turn split-tunnel settings into allowed or
 * disallowed package lists, read two DNS server settings from an Intent, and choose the DNS
 * addresses for the tunnel. normalizeHosts is the shared cleanup step for package lists.
 * buildStatus and stopForModeSwitch read the TunnelVpnService.instance singleton and return null
 * or false when no service exists or it has no active session.
 */
package app.proxy2;

import android.app.Service;
import android.content.Intent;
import android.util.Log;

import io.github.evokelektrique.tunnelforge.TunnelVpnService;
import io.github.evokelektrique.tunnelforge.VpnTunnelEvents;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class TunnelUtils {

    /**
     * Returns packages only in "exclusive" mode, normalized and with ownPackage removed: [" a ",
     * "a", "own"] with ownPackage "own" gives ["a"]. A disabled split or any other mode gives an
     * empty list, and a null splitMode throws NullPointerException when split is enabled.
     */
    public static List disallowedPackages(boolean splitEnabled, String splitMode, ArrayList packages, String ownPackage) {
        if (!splitEnabled) {
            return EmptyList.INSTANCE;
        }
        if (!splitMode.equals("exclusive")) {
            return EmptyList.INSTANCE;
        }
        Iterable normalized = normalizeHosts(packages);
        ArrayList filtered = new ArrayList();
        Iterator iterator = normalized.iterator();
        while (iterator.hasNext()) {
            Object host = iterator.next();
            if (!Intrinsics.areEqual((String) host, ownPackage)) {
                filtered.add(host);
            }
        }
        return filtered;
    }

    /**
     * In "inclusive" mode this returns the normalized packages plus ownPackage, duplicates dropped
     * keeping first occurrences: ["b"] gives ["b", "own"], while ["own", "b"] stays ["own", "b"].
     */
    public static List allowedPackages(boolean splitEnabled, String splitMode, ArrayList packages, String ownPackage) {
        if (!splitEnabled) {
            return EmptyList.INSTANCE;
        }
        if (!splitMode.equals("inclusive")) {
            return EmptyList.INSTANCE;
        }
        List result;
        if (!splitEnabled || !splitMode.equals("inclusive")) {
            result = EmptyList.INSTANCE;
        } else {
            result = normalizeHosts(packages);
        }
        // Capacity is one more than the normalized list to leave room for ownPackage.
        ArrayList combined = new ArrayList(result.size() + 1);
        combined.addAll(result);
        combined.add(ownPackage);
        return CollectionsKt.distinct(combined);
    }

    public static ArrayList dnsServersFromIntent(Intent intent) {
        // A missing extra becomes an empty host after trimming; both configs are always built,
        // primary first, and normalizeServers receives them in that order.
        String primaryHost = intent.getStringExtra("dnsServer1Host");
        if (primaryHost != null) {
            primaryHost = StringsKt.trim((CharSequence) primaryHost).toString();
        }
        if (primaryHost == null) {
            primaryHost = "";
        }
        Protocol primaryProtocol = TunnelLog.findProtocol(intent.getStringExtra("dnsServer1Protocol"));
        DnsServerConfig primary = new DnsServerConfig(primaryHost, primaryProtocol);
        String secondaryHost = intent.getStringExtra("dnsServer2Host");
        if (secondaryHost != null) {
            secondaryHost = StringsKt.trim((CharSequence) secondaryHost).toString();
        }
        if (secondaryHost == null) {
            secondaryHost = "";
        }
        Protocol secondaryProtocol = TunnelLog.findProtocol(intent.getStringExtra("dnsServer2Protocol"));
        List servers = CollectionsKt.listOf(new DnsServerConfig[] { primary, new DnsServerConfig(secondaryHost, secondaryProtocol) });
        return DnsServerUtils.normalizeServers(servers);
    }

    /**
     * Trims each entry, drops empty results and removes duplicates keeping first occurrences; a
     * null list gives an empty list. For example [" a", "", "a ", "b"] gives ["a", "b"].
     */
    public static List normalizeHosts(List hosts) {
        List result;
        if (hosts != null) {
            ArrayList trimmed = new ArrayList(CollectionsKt.collectionSizeOrDefault(hosts, 10));
            Iterator iterator = hosts.iterator();
            while (iterator.hasNext()) {
                trimmed.add(StringsKt.trim((CharSequence) (String) iterator.next()).toString());
            }
            ArrayList nonEmpty = new ArrayList();
            Iterator trimmedIterator = trimmed.iterator();
            while (trimmedIterator.hasNext()) {
                Object host = trimmedIterator.next();
                if (((String) host).length() > 0) {
                    nonEmpty.add(host);
                }
            }
            result = CollectionsKt.distinct(nonEmpty);
        } else {
            result = null;
        }
        if (result == null) {
            return EmptyList.INSTANCE;
        }
        return result;
    }

    public static Map buildStatus() {
        TunnelVpnService service = TunnelVpnService.instance;
        if (service != null) {
            if (service.hasActiveSession()) {
                String attemptId;
                // The attempt id is read under sessionLock, so it is not seen half-way through a
                // session change made under the same lock.
                synchronized (service.sessionLock) {
                    attemptId = service.activeAttemptId;
                }
                boolean connected = service.connectedEmitted.get();
                ProxyRuntimeConfig config = service.activeProxyConfig;
                LocalProxyRuntime runtime = service.localProxyRuntime;
                ProxyExposureInfo exposure;
                // Prefer the running proxy's exposure info, else derive it from the active config.
                ProxyExposureInfo runtimeExposure;
                // If there is neither a running proxy exposure nor an active config, exposure
                // stays null and is passed on as null.
                if (runtime != null && (runtimeExposure = runtime.exposureInfo) != null) {
                    exposure = runtimeExposure;
                } else if (config != null) {
                    exposure = TunnelLog.createExposureInfo(config.httpPort, config.socksPort, config.allowLanConnections, null, connected);
                } else {
                    exposure = null;
                }

                // Both the state and the info text follow the connectedEmitted flag, so an active
                // session that has not yet emitted connected reports "connecting".
                String state = connected ? "connected" : "connecting";
                String info = connected ? service.connectedNotificationText() : "Restoring active VPN tunnel session...";
                return NetworkUtils.buildTunnelEventFields(state, info, attemptId, "vpnTunnel", exposure);
            }
        }
        return null;
    }

    public static boolean stopForModeSwitch(String reason) {
        TunnelVpnService service = TunnelVpnService.instance;
        if (service == null || !service.hasActiveSession()) {
            return false;
        }
        // The log line is written before any stopping, tagged with the current attempt id and the
        // given reason.
        VpnTunnelEvents.log(Log.DEBUG, "TunnelVpnService", util.HashUtil.concat(TunnelLog.formatAttempt(service.currentAttemptId()), "Stopping VPN tunnel before mode switch reason=", reason), "kotlin");
        // Order: the pending self-stop is cancelled first, then the tunnel is stopped, and only
        // then are the foreground state and the service stopped.
        service.cancelPendingStopSelf();
        service.stopTunnelInternal();
        try {
            // STOP_FOREGROUND_REMOVE removes the notification too. A failure here is
            // only logged, and the method still returns true.
            service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
            service.stopSelf();
        } catch (Exception e) {
            TunnelLog.warn("TunnelVpnService", "stopActiveSessionForModeSwitch", e);
        }
        // true means the tunnel was stopped, even if the foreground removal or stopSelf call
        // threw.
        return true;
    }

    public static List dnsAddresses(boolean isGcOn, ArrayList servers) {
        if (!isGcOn) {
            // With isGcOn false, the servers list is ignored and one fixed address is returned.
            return CollectionsKt.listOf("198.18.0.1");
        }
        ArrayList addresses = new ArrayList(CollectionsKt.collectionSizeOrDefault(servers, 10));
        Iterator it = servers.iterator();
        while (it.hasNext()) {
            // Otherwise there is one entry per server, in list order, each being that server's
            // resolvedIpv4 value as stored.
            addresses.add(((UpstreamServer) it.next()).resolvedIpv4);
        }
        return addresses;
    }
}
