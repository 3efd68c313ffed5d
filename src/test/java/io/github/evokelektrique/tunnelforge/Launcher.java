/*
 * Runs the app's services and handlers inside Robolectric for manual runs, printing what happens
 * instead of asserting. settings builds the start Intent from system properties and routes tunnel
 * events to stdout, and ask stands in for one Dart call to MainActivity. Each test method drives
 * one area: the VPN service, the proxy-only service, secure storage and keysets, sharing, or
 * window layout with the tunnel run coroutine. The service runs poll the main looper every 100 ms
 * until seconds() elapses or the service stops.
 */
package io.github.evokelektrique.tunnelforge;

import android.content.Intent;
import android.os.Looper;
import app.proxy2.ProxyRuntimeConfig;
import channel.ResultDispatcher;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import android.app.Activity;
import android.app.Application;
import android.graphics.Rect;
import android.os.Bundle;
import app.proxy2.NativeShareHandler;
import app.tunnel2.TunnelRunCoroutine;
import app.window.FoldingFeature;
import app.window.FoldingState;
import app.window.WindowLayoutCollector;
import backend.LayoutBackend;
import geometry.WindowBounds;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.channels.ProducerScope;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;
import org.robolectric.RuntimeEnvironment;
import shareplus.ShareChannelState;

/**
 * The start: Robolectric is the Android host. Not run by a plain `mvn test` (the name does not
 * match surefire's test patterns); the README starts one method at a time, e.g.
 * {@code mvn test -Dtest=Launcher#vpn -Dsurefire.failIfNoSpecifiedTests=false -Dseconds=60}.
 * Settings come from system properties; every server they name is on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * Run length comes from -Dseconds, and is 30 when the property is unset or not a number.
     */
    static int seconds() {
        return Integer.getInteger("seconds", 30);
    }

    /** Prints every event, and gives the start Intent with the settings from system properties. */
    static Intent settings(String... flags) {
        // VpnTunnelEvents.channel is static, so every tunnel event emitted in this process is
        // printed by this listener.
        events.MethodInvoker channel = new events.MethodInvoker("tunnel_events");
        channel.setListener((method, arguments, result) -> System.out.println("event " + method + " " + arguments));
        VpnTunnelEvents.channel = channel;
        Intent intent = new Intent();
        for (String name : new String[] {"httpPort", "socksPort"}) {
            // Integer.getInteger gives 0 for an unset port property.
            intent.putExtra(name, Integer.getInteger(name, 0).intValue());
        }
        for (String name : flags) {
            // Boolean.getBoolean is true only when the property equals true, ignoring case, so an
            // unset flag is false.
            intent.putExtra(name, Boolean.getBoolean(name));
        }
        for (String name : new String[] {"dnsServer1Host", "dnsServer1Protocol", "dnsServer2Host", "dnsServer2Protocol"}) {
            // An unset DNS property puts a null extra.
            intent.putExtra(name, System.getProperty(name));
        }
        return intent;
    }

    /** Plays the Dart side for one call to the host activity; prints the answer the main looper delivers. */
    static void ask(MainActivity host, String method, Object arguments) {
        host.onMethodCall(method, arguments, new ResultDispatcher.Result() {
            @Override
            public void success(Object result) {
                System.out.println("MainActivity answered " + method + ": " + result);
            }

            @Override
            public void error(String code, String message, Object details) {
                System.out.println("MainActivity answered " + method + ": error " + code + " " + message);
            }

            @Override
            public void notImplemented() {
                System.out.println("MainActivity answered " + method + ": not implemented");
            }
        });
        // Results posted to the main looper are delivered only when it is idled, so this prints
        // the answer before ask returns.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void vpn() throws Exception {
        // VPN mode (TunnelVpnService). Settings: -DdnsServer1Host, -DdnsServer1Protocol,
        // -DdnsServer2Host, -DdnsServer2Protocol (DNS servers on port 53 of this machine), -DhttpPort,
        // -DsocksPort, -DallowLanConnections, -DdnsQuery (a name asked through the stack stand-in).
        // The Dart side's calls (status, stopForModeSwitch) go through the host activity, MainActivity.
        Intent intent = settings("allowLanConnections");
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        // startCommand(0, 1) passes flags 0 and start id 1 to onStartCommand.
        ServiceController<TunnelVpnService> vpn = Robolectric.buildService(TunnelVpnService.class, intent).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + seconds() * 1000L;
        boolean connected = false;
        // Each pass idles the main looper so posted service work runs. The loop ends at the
        // deadline or when the service reports no active session.
        do {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            // connected makes the host calls and the DNS probe happen only once, on the first pass
            // after the service has emitted its connected state.
            if (!connected && vpn.get().connectedEmitted.get()) {
                connected = true;
                ask(host, "status", null);
                ask(host, "launcherUnknown", null);
                ProxyRuntimeConfig config = vpn.get().activeProxyConfig;
                System.out.println("local proxy http=127.0.0.1:" + config.httpPort + " socks5=127.0.0.1:" + config.socksPort);
                // 0x1234 is the query ID, and the name asked comes from -DdnsQuery, with localhost
                // as the default.
                byte[] query = ProxyTunnelService.buildQuery(0x1234, System.getProperty("dnsQuery", "localhost"));
                VpnBridge.deliverVpnDnsQuery(app.proxy2.NetworkUtils.buildUdpPacket("10.0.0.2", "198.18.0.1", 40000, 53, query));
                byte[] reply = VpnBridge.takeVpnDnsReply(15_000);
                // The reply starts with a 28-byte IPv4 and UDP header, so the DNS header begins at
                // byte 28. The low four bits of byte 31 are the response code, and bytes 34 and 35
                // are the big-endian answer count; for example, 0x00 and 0x02 give 2 answers. A
                // null reply is printed as no reply.
                System.out.println(reply == null ? "dns: no reply" : "dns reply rcode=" + (reply[31] & 15) + " answers=" + (((reply[34] & 255) << 8) | (reply[35] & 255)) + " bytes=" + (reply.length - 28));
            }
            Thread.sleep(100);
        } while (System.currentTimeMillis() < end && vpn.get().hasActiveSession());
        // MainActivity is asked to stop the tunnel before the service is destroyed, and the final
        // idle runs any teardown work posted by either.
        ask(host, "stopForModeSwitch", Collections.singletonMap("reason", "launcher done"));
        vpn.destroy();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void proxy() throws Exception {
        // proxy-only mode (ProxyTunnelService). Settings: -DhttpPort, -DsocksPort (0 or unset: free
        // ports), -DallowLanConnections, -DsuppressUpstreamHttpErrors, -DdnsServer1Host,
        // -DdnsServer1Protocol, -DdnsServer2Host, -DdnsServer2Protocol (the start Intent's extras).
        Intent intent = settings("allowLanConnections", "suppressUpstreamHttpErrors");
        ServiceController<ProxyTunnelService> proxy = Robolectric.buildService(ProxyTunnelService.class, intent).create().startCommand(0, 1);
        // activeConfig is null when the service did not start its proxy, and that is printed
        // instead of ports.
        ProxyRuntimeConfig config = proxy.get().activeConfig;
        System.out.println(config == null ? "proxy did not start" : "proxy http=127.0.0.1:" + config.httpPort + " socks5=127.0.0.1:" + config.socksPort);
        long end = System.currentTimeMillis() + seconds() * 1000L;
        do {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        } while (System.currentTimeMillis() < end && !proxy.get().stopped);
        proxy.destroy();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storage() throws Exception {
        // secure storage ciphers, migration, keyset (the plugin that calls them is not here; this
        // does its part), on the Android keystore that the platform installs at process start.
        java.security.Security.addProvider(new keystore.AndroidKeyStoreProvider());
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        android.content.SharedPreferences config = ctx.getSharedPreferences("storage_config", 0);
        String biometric = "AES_GCM_NoPadding_BIOMETRIC";
        // Uses the same biometric request as SecureStorageTest; the printed names show what was
        // saved on this run.
        NativeShareHandler cipherConfig = new NativeShareHandler(config, biometric, biometric, new securestorage.StorageOptions());
        System.out.println("algorithms saved key=" + config.getString("FlutterSecureSAlgorithmKey", null)
                + " storage=" + config.getString("FlutterSecureSAlgorithmStorage", null)
                + " changed=" + cipherConfig.hasAlgorithmChanged());

        securestorage.SecureStorageManager manager = new securestorage.SecureStorageManager();
        manager.context = ctx;
        manager.cipherConfig = cipherConfig;
        // A cipher failure is printed, and the run continues with whatever storageCipher then
        // holds.
        try {
            manager.storageCipher = cipherConfig.createStorageCipher(ctx, null);
            byte[] sealed = manager.storageCipher.encrypt("hello".getBytes(StandardCharsets.UTF_8));
            System.out.println("storage cipher round trip: " + new String(manager.storageCipher.decrypt(sealed), StandardCharsets.UTF_8));
        } catch (Exception e) {
            System.out.println("storage cipher failed: " + e);
        }

        securestorage.AuthCallback report = new securestorage.AuthCallback() {
            @Override
            public void onAuthenticationResult(android.hardware.biometrics.BiometricPrompt.AuthenticationResult result) {
                System.out.println("  reported success");
            }

            @Override
            public void onAuthenticationError(Exception e) {
                System.out.println("  reported error: " + e + (e.getCause() != null ? " (cause " + e.getCause() + ")" : ""));
            }
        };
        android.content.SharedPreferences legacy = ctx.getSharedPreferences("storage_legacy", 0);
        android.content.SharedPreferences target = ctx.getSharedPreferences("storage_target", 0);
        legacy.edit().putString("token", "abc").putString("user", "ann").commit();
        System.out.println("migrating legacy entries " + legacy.getAll().keySet());
        // Mode 2 migrates the two legacy entries. The output shows whether the manager ended on
        // target or on legacy, along with the migrated flag.
        new NativeShareHandler(manager, legacy, target, config, report, 2).onAuthenticationResult(null);
        System.out.println("migration: now using " + (manager.preferences == target ? "migrated entries " + target.getAll() : "legacy preferences (fallback) " + legacy.getAll())
                + " migratedFlag=" + config.getBoolean("ENCRYPTED_PREFERENCES_MIGRATED", false));

        HashMap<String, String> values = new HashMap<>();
        values.put("token", "abc");
        // The identity comparison with the cipher held beforehand shows whether mode 3 swapped it.
        Object before = manager.storageCipher;
        System.out.println("re-encrypting " + values.keySet() + " with the biometric cipher");
        // No authenticated cipher is passed here, unlike in the second half of
        // reencryptionSwapsToTheBiometricCipherOrReportsTheFailure.
        new NativeShareHandler(manager, null, values, ctx.getSharedPreferences("storage_data", 0), report, 3).onAuthenticationResult(null);
        System.out.println("storage cipher " + (manager.storageCipher == before ? "unchanged" : "swapped to " + manager.storageCipher.getClass().getName()));

        // Tink AEAD key templates can be used only after AeadConfig.register has run.
        com.google.crypto.tink.aead.AeadConfig.register();
        // Runs two builds with the same keyset name and preferences file; the printed primary key
        // ids show whether the second build reuses the stored keyset.
        for (int build = 1; build <= 2; build++) {
            app.dns.DnsUpstream keysetBuilder = new app.dns.DnsUpstream();
            keysetBuilder.contextOrUpstreams = ctx;
            keysetBuilder.keysetNameOrLogger = "example_keyset";
            keysetBuilder.prefFileOrProtector = "storage_keysets";
            keysetBuilder.masterKeyUriOrClock = "android-keystore://example_master_key";
            keysetBuilder.templateOrRouteFailures = com.google.crypto.tink.KeyTemplate.createFrom(com.google.crypto.tink.aead.PredefinedAeadParameters.AES128_GCM);
            com.google.crypto.tink.KeysetHandle handle = keysetBuilder.build().getKeysetHandle();
            // Reads the raw stored bytes back from the same keyset name and preferences file.
            byte[] stored = app.dns.DnsUpstream.read(ctx, "example_keyset", "storage_keysets");
            boolean readsAsBuilt;
            try {
                // Any failure to parse the stored bytes as a cleartext keyset is printed as not
                // the built keyset instead of ending the run.
                readsAsBuilt = handle.equalsKeyset(app.dns.DnsUpstream.readClearKeyset(stored).getKeysetHandle());
            } catch (java.io.IOException | java.security.GeneralSecurityException | RuntimeException e) {
                readsAsBuilt = false;
            }
            // The same bytes are then read as an encrypted keyset under the master key's AEAD.
            com.google.crypto.tink.KeysetHandle decrypted = com.google.crypto.tink.KeysetHandle.readWithAssociatedData(
                    com.google.crypto.tink.BinaryKeysetReader.withBytes(stored),
                    new keystore.KeystoreClient().getAead(keysetBuilder.masterKeyUriOrClock.toString()), new byte[0]);
            System.out.println("keyset build " + build + ": primary key id " + handle.getPrimary().getId()
                    + ", stored as " + stored.length + " bytes; read as a cleartext keyset: " + (readsAsBuilt ? "the built keyset" : "not the built keyset")
                    + "; decrypted under the master key: primary key id " + decrypted.getPrimary().getId());
        }
    }

    @Test
    public void share() throws Exception {
        // sharing text and files: the share plugin's part (a ShareChannelState with an EventSink)
        Application app = RuntimeEnvironment.getApplication();
        ShareChannelState state = new ShareChannelState();
        // Share events go to stdout instead of a channel.
        state.eventSink = event -> System.out.println("share: EventSink got " + event);
        state.callbackConsumed.set(false);
        NativeShareHandler handler = new NativeShareHandler(app, state);
        Map<String, Object> textArgs = new HashMap<>();
        textArgs.put("text", "Hello from this machine");
        textArgs.put("subject", "Greeting");
        textArgs.put("title", "Share a text");
        List<String> paths = new ArrayList<>();
        for (String name : new String[] {"first note.txt", "second.csv"}) {
            File file = new File(app.getFilesDir(), name);
            Files.write(file.toPath(), ("contents of " + name).getBytes(StandardCharsets.UTF_8));
            paths.add(file.getPath());
        }
        Map<String, Object> fileArgs = new HashMap<>();
        fileArgs.put("paths", paths);
        fileArgs.put("mimeTypes", Arrays.asList("text/plain", "text/csv"));
        fileArgs.put("text", "Two files");
        // Each share starts a chooser from the application context, and the inner intent's action,
        // type, flags and extras are printed.
        for (Map<String, Object> args : Arrays.asList(textArgs, fileArgs)) {
            handler.share(args);
            Intent chooser = Shadows.shadowOf(app).getNextStartedActivity();
            Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            System.out.println("share: chooser " + chooser.getAction() + " -> " + inner.getAction() + " type=" + inner.getType() + " flags=0x" + Integer.toHexString(inner.getFlags()));
            Bundle extras = inner.getExtras();
            for (String key : extras.keySet()) {
                System.out.println("share:   " + key + " = " + extras.get(key));
            }
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With MainActivity as lock, the text share is started for result from the activity, and
        // its request code is printed.
        handler.lock = activity;
        handler.share(textArgs);
        org.robolectric.shadows.ShadowActivity.IntentForResult started = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("share: from MainActivity, chooser " + started.intent.getAction() + " started for result, request code " + started.requestCode);
    }

    @Test
    public void window() throws Exception {
        // window layout and the tunnel run coroutine: the window library's and a caller's part
        FoldingState fold = new FoldingState("FOLD", null);
        FoldingState halfOpened = new FoldingState("HALF_OPENED", null);
        // A zero-width line from 0 to 2340 is accepted, while the same shape from 200 to 800 is
        // refused and its message printed.
        FoldingFeature feature = new FoldingFeature(new WindowBounds(new Rect(540, 0, 540, 2340)), fold, halfOpened);
        System.out.println("window: accepted " + feature);
        try {
            new FoldingFeature(new WindowBounds(new Rect(300, 200, 300, 800)), fold, halfOpened);
        } catch (IllegalArgumentException e) {
            System.out.println("window: refused [300,200][300,800]: " + e.getMessage());
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LayoutBackend backend = new LayoutBackend(Collections.singletonList(feature));
        WindowLayoutCollector collector = new WindowLayoutCollector(new FoldingState("tracker", backend), activity);
        // From Java a suspending block takes its receiver and a Continuation. The scope is cast to
        // ProducerScope because callbackFlow runs the block with one.
        Flow<Object> layouts = FlowKt.callbackFlow((scope, cont) -> collector.collect((ProducerScope<Object>) scope, cont));
        // first returns the first layout and cancels the flow, so the printed listener count shows
        // what the collector left registered.
        Object layout = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> FlowKt.first(layouts, cont));
        System.out.println("window: collected layout " + layout + "; listeners left: " + backend.getListeners().size());
        Flow<Object> values = FlowKt.flowOf(new Object[] {"one", 2, 3.0});
        // Runs the coroutine over three values of different types, printing each as it arrives.
        // The next line runs only after the flow completes.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> new TunnelRunCoroutine(values, value -> System.out.println("tunnel run: got " + value)).run(cont));
        System.out.println("tunnel run: flow completed");
    }
}
