/*
 * Runs the device-wide VPN as one session at a time, each tagged with an attempt id. startSession
 * stops any earlier session, records the new id under sessionLock and hands setup to a background
 * thread. runSession takes the native engine, resolves the DNS upstreams, starts the local proxy
 * and builds the TUN interface. It publishes these parts under the lock only if its attempt is
 * still the active one, and then starts the native tunnel thread. runTunnel starts the native
 * stack and forwards its DNS queries on a small pool, while stopTunnelInternal clears the session
 * under the lock and tears it down outside it.
 */
package io.github.evokelektrique.tunnelforge;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import app.dns.DnsUpstream;
import app.proxy2.DnsServerConfig;
import app.proxy2.DnsServerUtils;
import app.proxy2.LocalProxyRuntime;
import app.proxy2.MappingFunction;
import app.proxy2.NamedThreadFactory;
import app.proxy2.NativeShareHandler;
import app.proxy2.NativeTunnelOwner;
import app.proxy2.NetworkUtils;
import app.proxy2.ProxyEngineHolder;
import app.proxy2.ProxyExposureInfo;
import app.proxy2.ProxyRuntimeConfig;
import app.proxy2.ProxySocketCheck;
import app.proxy2.ShareCallbackSource;
import app.proxy2.TunnelLog;
import app.proxy2.TunnelSessionCallback;
import app.proxy2.TunnelUtils;
import app.proxy2.UpstreamServer;
import app.proxy2.VpnServiceTask;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;

/**
 * VPN mode. The start Intent carries the settings: DNS servers (dnsServerNHost/Protocol, raw
 * fallback addresses dns1/dns2), split tunnelling (splitTunnelEnabled, splitTunnelMode,
 * splitTunnelPackages), the local proxy (httpPort, socksPort, allowLanConnections) and attemptId. A session
 * takes the native engine, starts the local proxy, builds the TUN interface, starts the native
 * stack and answers the stack's DNS queries through the upstream servers, or with SERVFAIL.
 */
public class TunnelVpnService extends VpnService {
    static final String TAG = "TunnelVpnService";
    /**
     * Mode string given to the native owner and to every tunnel event this service sends.
     */
    static final String MODE = "vpnTunnel";

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this object; other
     * code reads it to protect sockets and to stop the session.
     */
    public static volatile TunnelVpnService instance;

    public final Object sessionLock = new Object();
    /**
     * Null means no session: startSession sets it before setup and stopTunnelInternal clears it,
     * so a runSession whose id no longer matches knows it has been superseded.
     */
    public String activeAttemptId;
    /**
     * Makes sure "connected" is sent at most once per session; it is reset both when a session
     * starts and when it stops.
     */
    public final AtomicBoolean connectedEmitted = new AtomicBoolean(false);
    /**
     * Written early in runSession before the proxy starts, again when the session is published,
     * and cleared on stop.
     */
    public volatile ProxyRuntimeConfig activeProxyConfig;
    public volatile LocalProxyRuntime localProxyRuntime;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one Runnable instance so removeCallbacks can cancel exactly the delayed stopSelf
     * that failSession posted.
     */
    private final Runnable pendingStopSelf = this::stopSelf;
    /**
     * Numbers generated attempt ids, so the third start without an attemptId extra gets "vpn-3".
     */
    private final AtomicInteger attempts = new AtomicInteger();
    // The session's parts, guarded by sessionLock.
    private NativeTunnelOwner owner;
    private ParcelFileDescriptor tunInterface;
    private ExecutorService dnsExecutor;
    private Thread tunnelThread;
    /**
     * Per-session loop flag shared with that session's runTunnel; stopTunnelInternal sets it false
     * under the lock.
     */
    private AtomicBoolean tunnelRunning;
    /**
     * Native thread of the last stopped session; the next runTunnel waits for it before starting
     * its own stack.
     */
    private Thread previousTunnelThread;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent starts nothing; the service just stays as it is.
        if (intent != null) {
            startSession(intent);
        }
        // Tells Android not to recreate the service on its own after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        // VPN permission was taken away, so the session is torn down before the service stops.
        stopTunnelInternal();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Cancels a delayed stopSelf still queued from a failed attempt, then stops the session.
        cancelPendingStopSelf();
        stopTunnelInternal();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private void startSession(Intent intent) {
        // A stopSelf still queued from an earlier failure would otherwise kill this new session
        // about a second later.
        cancelPendingStopSelf();
        // Ends the previous session first; its native thread is kept as previousTunnelThread.
        stopTunnelInternal();
        String requested = intent.getStringExtra("attemptId");
        String attemptId = requested != null ? requested : "vpn-" + attempts.incrementAndGet();
        synchronized (sessionLock) {
            activeAttemptId = attemptId;
        }
        connectedEmitted.set(false);
        emitState("connecting", "Starting VPN tunnel...", attemptId);
        // Setup can block while it waits for the engine and resolves servers, so it runs off the
        // main thread.
        new Thread(() -> runSession(intent, attemptId), "vpn-session-start").start();
    }

    /** Sets the session up off the main thread; the engine may first have to be freed by its holder. */
    private void runSession(Intent intent, String attemptId) {
        TunnelSessionCallback logger = new TunnelSessionCallback(this, attemptId);
        NativeTunnelOwner nextOwner = new NativeTunnelOwner(MODE, attemptId);
        // If the engine cannot be taken, the attempt ends in the error state before anything is
        // built.
        if (!NativeShareHandler.acquireNativeOwner(ProxyEngineHolder.engine, nextOwner, "vpn start")) {
            failSession(attemptId, "Native tunnel engine is busy");
            return;
        }
        synchronized (sessionLock) {
            // A stop or a newer start happened while the engine was being acquired, so the engine
            // is handed back and nothing is reported.
            if (!attemptId.equals(activeAttemptId)) {
                ProxyEngineHolder.engine.releaseNativeOwner(nextOwner, "vpn start cancelled");
                return;
            }
            owner = nextOwner;
        }
        LocalProxyRuntime runtime = null;
        ParcelFileDescriptor tun = null;
        try {
            NetworkUtils.logRuntimeInfo(this, TAG, TunnelLog.formatAttempt(attemptId), MODE);
            ArrayList<DnsServerConfig> configs = TunnelUtils.dnsServersFromIntent(intent);
            logger.invoke(Log.INFO, "dns servers=" + CollectionsKt.joinToString(configs, ", ", "", "", -1, "...", new MappingFunction(6)));
            ArrayList<UpstreamServer> servers;
            try {
                servers = DnsServerUtils.resolveServers(configs);
            } catch (IOException e) {
                logger.invoke(Log.WARN, "dns servers unusable: " + e.getMessage() + "; using the fallback addresses");
                servers = new ArrayList<>();
            }
            // Both an IOException and an empty result fall back to the raw dns1/dns2 addresses;
            // addressBytes turns a missing extra into an empty array.
            if (servers.isEmpty()) {
                servers = DnsServerUtils.defaultServers(addressBytes(intent, "dns1"), addressBytes(intent, "dns2"));
            }
            // Upstream DNS sockets are protected so queries to the upstream servers do not loop
            // back into this VPN.
            DnsUpstream upstream = new DnsUpstream(servers, logger, new ProxySocketCheck() {
                @Override
                public boolean canUseDatagram(DatagramSocket socket) {
                    return protectSocket(socket);
                }

                @Override
                public boolean canUseSocket(Socket socket) {
                    return protectSocket(socket);
                }
            });

            // Without extras the proxy listens on HTTP 8080 and SOCKS 1080, and LAN connections
            // are off.
            ProxyRuntimeConfig config = new ProxyRuntimeConfig(intent.getIntExtra("httpPort", 8080), intent.getIntExtra("socksPort", 1080), intent.getBooleanExtra("allowLanConnections", false));
            activeProxyConfig = config;
            runtime = new LocalProxyRuntime(config, new NativeShareHandler(new ShareCallbackSource(this, 0)), logger);
            runtime.start();

            Builder builder = new Builder().setSession("Tunnel").setMtu(1500)
                    .addAddress(InetAddress.getByName("198.18.0.2"), 24)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0);
            for (Object address : TunnelUtils.dnsAddresses(intent.getBooleanExtra("isGcOn", false), servers)) {
                builder.addDnsServer(InetAddress.getByName((String) address));
            }
            boolean splitEnabled = intent.getBooleanExtra("splitTunnelEnabled", false);
            String splitMode = intent.getStringExtra("splitTunnelMode");
            ArrayList<String> packages = intent.getStringArrayListExtra("splitTunnelPackages");
            // Uninstalled packages are logged and skipped; if both lists add entries, the Builder
            // throws UnsupportedOperationException and the outer catch fails the start.
            for (Object pkg : TunnelUtils.disallowedPackages(splitEnabled, splitMode, packages, getPackageName())) {
                try {
                    builder.addDisallowedApplication((String) pkg);
                } catch (PackageManager.NameNotFoundException e) {
                    logger.invoke(Log.WARN, "split tunnel package not installed: " + pkg);
                }
            }
            for (Object pkg : TunnelUtils.allowedPackages(splitEnabled, splitMode, packages, getPackageName())) {
                try {
                    builder.addAllowedApplication((String) pkg);
                } catch (PackageManager.NameNotFoundException e) {
                    logger.invoke(Log.WARN, "split tunnel package not installed: " + pkg);
                }
            }
            // establish returns null when the app holds no VPN permission; setup then goes on with
            // fd -1.
            tun = builder.establish();
            if (tun == null) {
                logger.invoke(Log.WARN, "VPN interface not established (no VPN permission); the stack runs without a TUN device");
            }

            AtomicBoolean running = new AtomicBoolean(true);
            // Four threads forward DNS queries in parallel, so one slow upstream does not hold up
            // the read loop.
            ExecutorService executor = Executors.newFixedThreadPool(4, new NamedThreadFactory(0));
            int tunFd = tun != null ? tun.getFd() : -1;
            int socksPort = runtime.config.socksPort;
            Thread thread = new Thread(() -> runTunnel(attemptId, tunFd, socksPort, upstream, executor, running, logger), "vpn-native-tunnel");
            // The thread is started inside the lock, so tunnelThread is set before it can report
            // readiness and before any stop can look at it.
            synchronized (sessionLock) {
                if (attemptId.equals(activeAttemptId)) {
                    localProxyRuntime = runtime;
                    activeProxyConfig = runtime.config;
                    tunInterface = tun;
                    dnsExecutor = executor;
                    tunnelRunning = running;
                    tunnelThread = thread;
                    thread.start();
                    return;
                }
            }
            // Stopped while starting: what was built here is not the session's.
            executor.shutdownNow();
            runtime.stop();
            closeQuietly(tun);
        } catch (Exception e) {
            logger.invoke(Log.ERROR, "VPN tunnel start failed: " + e);
            if (runtime != null) {
                runtime.stop();
            }
            closeQuietly(tun);
            failSession(attemptId, "VPN tunnel start failed: " + e.getMessage());
        }
    }

    /** The native tunnel thread: starts the stack, then serves its DNS queries until the stop. */
    private void runTunnel(String attemptId, int tunFd, int socksPort, DnsUpstream upstream, ExecutorService executor, AtomicBoolean running, TunnelSessionCallback logger) {
        Thread self = Thread.currentThread();
        mainHandler.post(new VpnServiceTask(this, self.getName(), self, 0));
        // Waits for the previous session's native thread to finish, so two native stacks never run
        // at once.
        NetworkUtils.awaitPreviousThread(previousTunnelThread, "native tunnel thread", logger);
        // A nonzero return means the stack did not start.
        if (VpnBridge.nativeStartVpnStack(tunFd, socksPort, new ShareCallbackSource(this, 0)) != 0) {
            failSession(attemptId, "Native VPN stack failed to start");
            return;
        }
        mainHandler.post(new VpnServiceTask(this, self.getName(), self, 1));
        while (running.get()) {
            // The read waits with a timeout, so running is rechecked after every read and a stop
            // is seen after at most one wait.
            byte[] query = VpnBridge.nativeReadVpnDnsQuery(250);
            // Checked again so that no new forwarding task is queued after a stop.
            if (query != null && running.get()) {
                executor.execute(() -> {
                    byte[] reply;
                    try {
                        // If forwarding throws, the client still gets a SERVFAIL reply; a null
                        // reply writes nothing.
                        reply = NetworkUtils.forwardWithUpstreamFailover(query, upstream);
                    } catch (IOException | RuntimeException e) {
                        logger.invoke(Log.WARN, "dns forward failed error=" + e.getMessage() + "; replying SERVFAIL");
                        reply = NetworkUtils.buildServfailReply(query);
                    }
                    if (reply != null) {
                        VpnBridge.nativeWriteVpnDnsReply(reply);
                    }
                });
            }
        }
    }

    private boolean protectSocket(Object socket) {
        // A socket that cannot be protected is routed through the VPN by the caller's fallback.
        try {
            return socket instanceof Socket ? protect((Socket) socket) : protect((DatagramSocket) socket);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Returns an empty array when the extra is missing, never null.
     */
    private static int[] addressBytes(Intent intent, String name) {
        int[] bytes = intent.getIntArrayExtra(name);
        return bytes != null ? bytes : new int[0];
    }

    private void failSession(String attemptId, String detail) {
        // The error is reported even for a superseded attempt; only the teardown depends on the id
        // check below.
        emitState("error", detail, attemptId);
        // A newer attempt may have replaced this one meanwhile: only this attempt's session stops.
        if (attemptId.equals(currentAttemptId())) {
            stopTunnelInternal();
            // The service stops itself after 1000 ms unless a new start cancels this first.
            mainHandler.postDelayed(pendingStopSelf, 1000);
        }
    }

    private void emitState(String state, String detail, String attemptId) {
        // Reads the volatile field once; exposure is null until a proxy runtime is published.
        LocalProxyRuntime runtime = localProxyRuntime;
        ProxyExposureInfo exposure = runtime != null ? runtime.exposureInfo : null;
        VpnTunnelEvents.emitState(NetworkUtils.buildTunnelEventFields(state, detail, attemptId, MODE, exposure));
    }

    private static void closeQuietly(ParcelFileDescriptor fd) {
        try {
            if (fd != null) {
                fd.close();
            }
        } catch (IOException ignored) {
        }
    }

    public boolean hasActiveSession() {
        synchronized (sessionLock) {
            return activeAttemptId != null;
        }
    }

    public String currentAttemptId() {
        synchronized (sessionLock) {
            // Returns "" rather than null, so callers can call equals on it and put it into log
            // lines.
            return activeAttemptId != null ? activeAttemptId : "";
        }
    }

    public String connectedNotificationText() {
        LocalProxyRuntime runtime = localProxyRuntime;
        ProxyExposureInfo exposure = runtime != null ? runtime.exposureInfo : null;
        // Falls back to the plain text while no proxy runtime is published.
        return exposure == null ? "VPN tunnel connected" : "VPN tunnel connected; local proxy " + exposure.describeEndpoints(true, true);
    }

    public void cancelPendingStopSelf() {
        mainHandler.removeCallbacks(pendingStopSelf);
    }

    /** Ends the session: stops the stack and the local proxy, closes the TUN device, frees the engine. */
    public void stopTunnelInternal() {
        // Snapshots and clears the fields under the lock, then does the slow joins outside it; a
        // second call finds activeAttemptId null and returns at once.
        String attemptId;
        NativeTunnelOwner heldOwner;
        LocalProxyRuntime runtime;
        ParcelFileDescriptor tun;
        ExecutorService executor;
        Thread thread;
        synchronized (sessionLock) {
            attemptId = activeAttemptId;
            if (attemptId == null) {
                return;
            }
            activeAttemptId = null;
            heldOwner = owner;
            runtime = localProxyRuntime;
            tun = tunInterface;
            executor = dnsExecutor;
            thread = tunnelThread;
            if (tunnelRunning != null) {
                tunnelRunning.set(false);
            }
            owner = null;
            localProxyRuntime = null;
            activeProxyConfig = null;
            tunInterface = null;
            dnsExecutor = null;
            tunnelThread = null;
            tunnelRunning = null;
            // Saved so that the next session's native thread waits for this one.
            previousTunnelThread = thread;
        }
        TunnelSessionCallback logger = new TunnelSessionCallback(this, attemptId);
        if (thread != null) {
            // Stops the native stack first and waits for its thread, then shuts the DNS pool, the
            // proxy and the TUN. The engine is released last, so anyone waiting for it only gets
            // it once everything is freed.
            VpnBridge.nativeStopVpnStack();
            NetworkUtils.awaitPreviousThread(thread, "native tunnel thread", logger);
        }
        if (executor != null) {
            executor.shutdownNow();
        }
        if (runtime != null) {
            runtime.stop();
        }
        closeQuietly(tun);
        connectedEmitted.set(false);
        if (heldOwner != null) {
            ProxyEngineHolder.engine.releaseNativeOwner(heldOwner, "vpn stop");
        }
        logger.invoke(Log.INFO, "VPN tunnel stopped");
        emitState("disconnected", "VPN tunnel stopped", attemptId);
    }

    /** The native stack is up: the session counts as connected from now on. */
    public void handleNativeTunnelReady(String name, Thread thread) {
        String attemptId;
        synchronized (sessionLock) {
            if (thread != tunnelThread) {
                return;
            }
            attemptId = activeAttemptId;
        }
        if (connectedEmitted.compareAndSet(false, true)) {
            // Level 4 is Log.INFO.
            logForAttempt(this, attemptId, 4, "VPN tunnel connected thread=" + name);
            emitState("connected", connectedNotificationText(), attemptId);
        }
    }

    public static void handleTunnelThread(TunnelVpnService service, String name, Thread thread) {
        // Level 3 is Log.DEBUG.
        logForAttempt(service, service.currentAttemptId(), 3, "native tunnel thread started name=" + name);
    }

    /**
     * Returns Unit.INSTANCE so Kotlin callers can use this as a function result.
     */
    public static Object logForAttempt(TunnelVpnService service, String attemptId, Integer level, String msg) {
        VpnTunnelEvents.log(level, TAG, TunnelLog.formatAttempt(attemptId) + msg, "kotlin");
        return Unit.INSTANCE;
    }

    public static Object handleNativeCallback(TunnelVpnService service, Integer level, String msg) {
        return logForAttempt(service, service.currentAttemptId(), level, msg);
    }
}
