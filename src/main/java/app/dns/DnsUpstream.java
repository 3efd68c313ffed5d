/*
 * Serves two separate roles through one set of untyped fields, and the constructor used decides
 * which role an instance plays. As a DNS query transport, resolve tries each IPv4 candidate of an
 * upstream over a protected route and an unprotected VPN fallback, and sendQuery carries the
 * exchange over UDP, TCP, TLS or HTTPS. Two concurrent maps persist between calls: the last
 * working candidate and route per host, protocol and port, and a retry deadline per IP after a
 * protected connect failure. As a keyset builder, build reads a hex-encoded Tink keyset from
 * SharedPreferences, decrypting it with an Android Keystore master key when a master key URI is
 * set, or else generates, stores and returns a new one.
 */
package app.dns;

import crypto.KeysetHandle;
import crypto.SharedPrefKeysetWriter;

import app.proxy2.DnsUpstreamPreference;
import app.proxy2.FailureStage;
import app.proxy2.NetworkUtils;
import app.proxy2.ProxySocketCheck;
import app.proxy2.RouteKey;
import app.proxy2.TimedRouteKey;
import app.proxy2.TunnelSessionCallback;
import app.proxy2.UpstreamException;
import app.proxy2.Protocol;
import app.proxy2.UpstreamRoute;
import app.proxy2.UpstreamServer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.crypto.tink.Aead;
import com.google.crypto.tink.BinaryKeysetReader;
import com.google.crypto.tink.Key;
import com.google.crypto.tink.KeyStatus;
import com.google.crypto.tink.KeyTemplate;
import com.google.crypto.tink.KeysetManager;
import com.google.crypto.tink.Parameters;
import com.google.crypto.tink.TinkProtoParametersFormat;
import com.google.crypto.tink.internal.LegacyProtoParameters;
import com.google.crypto.tink.internal.MonitoringAnnotations;
import com.google.crypto.tink.internal.MutableKeyCreationRegistry;
import com.google.crypto.tink.internal.MutableSerializationRegistry;
import com.google.crypto.tink.internal.ProtoParametersSerialization;
import com.google.crypto.tink.internal.TinkBugException;
import com.google.crypto.tink.proto.KeyStatusType;
import com.google.crypto.tink.proto.Keyset;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;
import com.google.crypto.tink.subtle.Hex;

import java.io.ByteArrayInputStream;
import java.io.CharConversionException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.ProviderException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLSocket;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import keyset.IdStrategy;
import keyset.KeyEntry;
import keyset.KeyEntryBuilder;
import keystore.KeystoreClient;
import keystore.ManagedKeyset;
import lambda.IndexedLambda;
import origin.KeyOrigin;
import resolver.QueryTransport;

public final class DnsUpstream implements QueryTransport {
    private static final String TAG = "a";
    /**
     * Used as the TCP connect timeout, the read timeout on connected TCP sockets, and the UDP
     * receive timeout, in milliseconds.
     */
    private static final int TIMEOUT = 5_000;
    /**
     * Added to the clock value to form an absolute deadline; until that deadline passes, resolve
     * skips the protected route for the failed IP.
     */
    private static final long PROTECTED_ROUTE_FAILURE_COOLDOWN_MS = 60_000;

    // The fields serve two roles: the DNS upstream client (logger, socket protector, clock,
    // route state) and the keyset builder (context, keyset name, pref file, master key).
    public Object contextOrUpstreams;
    /**
     * Upstream role: a TunnelSessionCallback that receives route warnings. Keyset role: the
     * preference key holding the keyset, which build requires to be non-null.
     */
    public Object keysetNameOrLogger;
    /**
     * Upstream role: a ProxySocketCheck used to protect sockets. Keyset role: the preference file
     * name, where null selects the default shared preferences.
     */
    public Object prefFileOrProtector;
    /**
     * Upstream role: a Function0 whose result is read as a long timestamp. Keyset role: the master
     * key URI, whose presence makes build read or write the keyset encrypted.
     */
    public Object masterKeyUriOrClock;
    /**
     * Upstream role: an AtomicBoolean that limits the protect-failure warning to one log line.
     * Keyset role: the Aead master key, set by readMasterKey or readEncryptedKeyset and used when
     * generateKeyset writes.
     */
    public Object masterKeyOrProtectWarned;
    /**
     * Upstream role: maps TimedRouteKey to the time before which the protected route is skipped.
     * Keyset role: the KeyTemplate that generateKeyset needs.
     */
    public Object templateOrRouteFailures;
    /**
     * Upstream role: maps RouteKey to the last IP and route that answered. Keyset role: receives
     * the KeysetManager that build produces.
     */
    public Object keysetOrPreferredRoutes;

    /**
     * Keyset role: the caller fills context, keyset name, preference file, master key URI and
     * template before calling build.
     */
    public DnsUpstream() {
        contextOrUpstreams = null;
        keysetNameOrLogger = null;
        prefFileOrProtector = null;
        masterKeyUriOrClock = null;
        masterKeyOrProtectWarned = null;
        templateOrRouteFailures = null;
    }

    /**
     * Upstream role: route state starts empty, with no failure deadlines, no preferred candidate
     * and the protect warning not yet logged.
     */
    public DnsUpstream(List upstreams, TunnelSessionCallback logger, ProxySocketCheck socketProtector) {
        IndexedLambda clock = new IndexedLambda(1);
        this.contextOrUpstreams = upstreams;
        this.keysetNameOrLogger = logger;
        this.prefFileOrProtector = socketProtector;
        this.masterKeyUriOrClock = clock;
        this.masterKeyOrProtectWarned = new AtomicBoolean(false);
        this.templateOrRouteFailures = new ConcurrentHashMap<>();
        this.keysetOrPreferredRoutes = new ConcurrentHashMap<>();
    }

    /**
     * Leaves every field null; the argument is ignored.
     */
    public DnsUpstream(int unused) {}

    /**
     * Rewraps TLS setup errors with stage Tls, so resolve treats them as neither connect failures
     * nor exchange failures and starts no cooldown for them.
     */
    public static SSLSocket wrapTls(Socket socket, UpstreamServer server) throws UpstreamException {
        try {
            return NetworkUtils.createTlsSocket(socket, server);
        } catch (IOException cause) {
            String message = "TLS failed: " + cause.getMessage();
            FailureStage stage = FailureStage.Tls;
            throw new UpstreamException(stage, message, cause);
        }
    }

    /**
     * Returns null when the key is absent, otherwise the hex-decoded bytes. A non-string value
     * under the key (ClassCastException) and malformed hex (IllegalArgumentException) both surface
     * as CharConversionException, which is an IOException.
     */
    public static byte[] read(Context context, String id, String container) throws CharConversionException {
        if (id == null) {
            throw new IllegalArgumentException("keysetName cannot be null");
        }
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = container == null
                ? PreferenceManager.getDefaultSharedPreferences(appContext)
                : appContext.getSharedPreferences(container, Context.MODE_PRIVATE);
        try {
            String value = prefs.getString(id, null);
            if (value == null) {
                return null;
            }
            return Hex.decode(value);
        } catch (ClassCastException | IllegalArgumentException ignored) {
            throw new CharConversionException(
                    "can't read keyset; the pref value " + id + " is not a valid hex string");
        }
    }

    /**
     * Parses the bytes as an unencrypted Keyset proto; the finally block closes the stream even
     * when parsing throws.
     */
    public static KeysetManager readClearKeyset(byte[] keysetBytes) throws IOException, GeneralSecurityException {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(keysetBytes);
        Keyset keysetProto;
        try {
            keysetProto = Keyset.parseFrom(inputStream, ExtensionRegistryLite.getEmptyRegistry());
        } finally {
            inputStream.close();
        }
        KeysetHandle keysetHandle = KeysetHandle.fromKeyset(keysetProto);
        return KeysetManager.withKeysetHandle(keysetHandle.handle);
    }

    /**
     * Picks one of three paths. With no stored value, it loads the master key (only when a URI is
     * set) and then generates and stores a new keyset. With a stored value, it decrypts when a URI
     * is set and parses as clear bytes otherwise.
     */
    public synchronized ManagedKeyset build() throws IOException, GeneralSecurityException {
        if ((String) keysetNameOrLogger == null) {
            throw new IllegalArgumentException("keysetName cannot be null");
        }
        ManagedKeyset result;
        // The shared lock serializes the read-then-write of the preference across all builders, so
        // two builds cannot both see no keyset and each write a different one.
        synchronized (ManagedKeyset.LOCK) {
            byte[] oldKeysetBytes = read((Context) contextOrUpstreams, (String) keysetNameOrLogger,
                    (String) prefFileOrProtector);
            if (oldKeysetBytes == null) {
                if ((String) masterKeyUriOrClock != null) {
                    // May store null when the Keystore is unusable, in which case generateKeyset
                    // writes the new keyset unencrypted.
                    masterKeyOrProtectWarned = readMasterKey();
                }
                keysetOrPreferredRoutes = generateKeyset();
            } else if ((String) masterKeyUriOrClock != null) {
                keysetOrPreferredRoutes = readEncryptedKeyset(oldKeysetBytes);
            } else {
                keysetOrPreferredRoutes = readClearKeyset(oldKeysetBytes);
            }
            // Created only after keysetOrPreferredRoutes holds the manager chosen above.
            result = new ManagedKeyset(this);
        }
        return result;
    }

    /**
     * Stream protocols connect through openSocket, so connect errors arrive tagged Connect, and
     * each exchange error is rewrapped with stage Exchange. Try-with-resources closes the TLS
     * socket and then the plain socket underneath it, on success and on failure.
     */
    public byte[] sendQuery(byte[] payload, UpstreamServer server, String ip, UpstreamRoute route)
            throws IOException {
        switch (server.protocol) {
            case dnsOverTcp: {
                try (Socket socket = openSocket(server, ip, route)) {
                    try {
                        InputStream input = socket.getInputStream();
                        OutputStream output = socket.getOutputStream();
                        return NetworkUtils.queryDnsOverStream(input, output,
                                payload);
                    } catch (IOException cause) {
                        String message = "DNS-over-TCP exchange failed: " +
                                cause.getMessage();
                        FailureStage stage = FailureStage.Exchange;
                        throw new UpstreamException(stage, message, cause);
                    }
                }
            }
            case dnsOverTls: {
                try (Socket socket = openSocket(server, ip, route)) {
                    // wrapTls sits in the resource header, outside the inner try, so its Tls-stage
                    // exception passes through unchanged instead of being relabelled Exchange.
                    try (SSLSocket sslSocket = wrapTls(socket, server)) {
                        try {
                            InputStream input = sslSocket.getInputStream();
                            OutputStream output = sslSocket.getOutputStream();
                            return NetworkUtils.queryDnsOverStream(input, output,
                                    payload);
                        } catch (IOException cause) {
                            String message = "DNS-over-TLS exchange failed: " +
                                    cause.getMessage();
                            FailureStage stage = FailureStage.Exchange;
                            throw new UpstreamException(stage, message, cause);
                        }
                    }
                }
            }
            case dnsOverHttps: {
                try (Socket socket = openSocket(server, ip, route)) {
                    // As in the TLS case, a handshake failure keeps stage Tls; only errors during
                    // the HTTPS request and response become Exchange.
                    try (SSLSocket sslSocket = wrapTls(socket, server)) {
                        try {
                            InputStream input = sslSocket.getInputStream();
                            OutputStream output = sslSocket.getOutputStream();
                            return NetworkUtils.queryDnsOverHttps(input, output,
                                    payload, server);
                        } catch (IOException cause) {
                            String message = "DNS-over-HTTPS exchange failed: " +
                                    cause.getMessage();
                            FailureStage stage = FailureStage.Exchange;
                            throw new UpstreamException(stage, message, cause);
                        }
                    }
                }
            }
            default: {
                // Plain DNS over UDP.
                try (DatagramSocket socket = new DatagramSocket()) {
                    // A failed protection only triggers the one-time warning; the datagram is
                    // still sent from the same socket.
                    if (route == UpstreamRoute.Protected &&
                            !((ProxySocketCheck) prefFileOrProtector).canUseDatagram(socket)) {
                        reportProtectFailure(server, ip);
                    }
                    // A missing answer ends receive with a SocketTimeoutException after 5 s. UDP
                    // errors are not wrapped, so resolve classifies them as stage Exchange.
                    socket.setSoTimeout(TIMEOUT);
                    socket.connect(
                            new InetSocketAddress(
                                    ip, server.port()));
                    socket.send(new DatagramPacket(payload, payload.length));
                    // 65535 bytes fits any UDP payload. copyOf trims the result to the received
                    // length, so a 120-byte answer yields a 120-byte array.
                    byte[] buffer = new byte[65535];
                    DatagramPacket packet = new DatagramPacket(buffer, 65535);
                    socket.receive(packet);
                    return Arrays.copyOf(
                            packet.getData(),
                            packet.getLength());
                }
            }
        }
    }

    /**
     * Tries candidates in order. For each one it picks an ordered list of routes, returns the
     * first answer, and records the IP and route that worked. If every attempt fails, it throws
     * the last failure.
     */
    public byte[] resolve(byte[] query, UpstreamServer server) throws IOException {
        TunnelSessionCallback logger = (TunnelSessionCallback) keysetNameOrLogger;
        Function0 clock = (Function0) masterKeyUriOrClock;
        ConcurrentHashMap<TimedRouteKey, Long> failedRoutes =
                (ConcurrentHashMap<TimedRouteKey, Long>) templateOrRouteFailures;
        ConcurrentHashMap<RouteKey, DnsUpstreamPreference> preferredRoutes =
                (ConcurrentHashMap<RouteKey, DnsUpstreamPreference>) keysetOrPreferredRoutes;
        String host = server.host;
        Protocol protocol = server.protocol;
        String protocolLabel = protocol.label;
        // With no candidate list, the single resolved IPv4 address becomes the only candidate.
        List<String> candidateIps = CollectionsKt.toList((Iterable<String>) server.resolvedIpv4Candidates);
        if (candidateIps.isEmpty()) {
            candidateIps = CollectionsKt.listOf(server.resolvedIpv4);
        }
        // The preference key has no IP, so each host, protocol and port pair remembers exactly one
        // winning IP and route.
        DnsUpstreamPreference preference = preferredRoutes.get(new RouteKey(host, protocol, server.port()));
        String preferred = preference != null ? preference.candidateIp : null;
        // Try the last working candidate first.
        if (preferred != null && candidateIps.contains(preferred)) {
            // For example, candidates [A, B, C] with B preferred become [B, A, C]. A preferred IP
            // that is no longer in the list leaves the order unchanged.
            List<String> others = new ArrayList<String>();
            for (String ip : candidateIps) {
                if (!Objects.equals(ip, preferred)) {
                    others.add(ip);
                }
            }
            List<String> reordered = new ArrayList<String>(1 + others.size());
            reordered.add(preferred);
            reordered.addAll(others);
            candidateIps = reordered;
        }
        IOException lastFailure = null;
        int candidateIndex = 0;
        for (String ip : candidateIps) {
            candidateIndex++;
            boolean streamProtocol = protocol == Protocol.dnsOverTcp
                    || protocol == Protocol.dnsOverTls
                    || protocol == Protocol.dnsOverHttps;
            List<UpstreamRoute> routes;
            if (!streamProtocol) {
                // UDP has only the protected route; sendQuery's UDP path still sends when
                // protection fails.
                routes = CollectionsKt.listOf(UpstreamRoute.Protected);
            } else {
                DnsUpstreamPreference lastRoute = preferredRoutes.get(new RouteKey(host, protocol, server.port()));
                // When this IP last answered over the fallback, the fallback is tried first and
                // the protected route second.
                if (Objects.equals(lastRoute != null ? lastRoute.candidateIp : null, ip)
                        && lastRoute.route == UpstreamRoute.UnprotectedFallback) {
                    routes = ArraysKt.asList(new UpstreamRoute[] {
                            UpstreamRoute.UnprotectedFallback,
                            UpstreamRoute.Protected
                    });
                } else {
                    // For example, a failure at t=1000 stores 61000. At t=30000 the deadline is
                    // still ahead, so only the fallback is tried. At t=61000 the deadline is no
                    // longer greater than now, so the entry is dropped and protected is tried
                    // first again.
                    TimedRouteKey failureKey = new TimedRouteKey(host, protocol, server.port(), ip);
                    Long retryAfter = failedRoutes.get(failureKey);
                    if (retryAfter != null) {
                        // A recent protected connect failure skips the protected route until the cooldown ends.
                        if (retryAfter > ((Number) clock.invoke()).longValue()) {
                            routes = CollectionsKt.listOf(UpstreamRoute.UnprotectedFallback);
                        } else {
                            failedRoutes.remove(failureKey);
                            routes = ArraysKt.asList(new UpstreamRoute[] {
                                    UpstreamRoute.Protected,
                                    UpstreamRoute.UnprotectedFallback
                            });
                        }
                    } else {
                        routes = ArraysKt.asList(new UpstreamRoute[] {
                                UpstreamRoute.Protected,
                                UpstreamRoute.UnprotectedFallback
                        });
                    }
                }
            }
            for (UpstreamRoute route : routes) {
                try {
                    byte[] answer = sendQuery(query, server, ip, route);
                    // Overwrites the preference on every success, so the next call starts with
                    // this IP and, after a fallback success, with the fallback route.
                    preferredRoutes.put(
                            new RouteKey(host, protocol, server.port()),
                            new DnsUpstreamPreference(ip, route)
                    );
                    // A protected success clears any leftover deadline for this IP.
                    if (route == UpstreamRoute.Protected) {
                        failedRoutes.remove(new TimedRouteKey(
                                host, protocol, server.port(), ip));
                    }
                    return answer;
                } catch (IOException cause) {
                    lastFailure = cause;
                    // Failures without a stage, such as raw UDP IOExceptions, count as Exchange.
                    UpstreamException typedCause = cause instanceof UpstreamException ? (UpstreamException) cause : null;
                    FailureStage stage = typedCause != null && typedCause.stage != null
                            ? typedCause.stage : FailureStage.Exchange;
                    String failureStage = stage.label;
                    boolean connectFailure = stage == FailureStage.Connect;
                    // Only protected connect failures start the 60-second cooldown; TLS and
                    // exchange failures never do.
                    if (route == UpstreamRoute.Protected && connectFailure) {
                        failedRoutes.put(
                                new TimedRouteKey(host, protocol,
                                        server.port(), ip),
                                ((Number) clock.invoke()).longValue()
                                        + PROTECTED_ROUTE_FAILURE_COOLDOWN_MS
                        );
                    }
                    // Only a protected connect failure on a stream protocol continues to the next
                    // route in the list. When protected is already the last entry, the loop simply
                    // ends and the next candidate is tried.
                    boolean shouldFallback = route == UpstreamRoute.Protected
                            && streamProtocol
                            && connectFailure
                            && routes.contains(UpstreamRoute.UnprotectedFallback);
                    if (shouldFallback) {
                        int count = candidateIps.size();
                        String message2 = lastFailure.getMessage();
                        logger.invoke(Log.WARN, "dns upstream route failed protocol=" +
                                protocolLabel + " host=" + host + " ip=" +
                                ip + " candidate=" + candidateIndex + "/" +
                                count + " route=protected phase=" +
                                failureStage + " error=" + message2 +
                                "; retrying route=vpn");
                        continue;
                    }
                    // Any other failure is logged with its route label, and break skips the
                    // remaining routes of this candidate and moves to the next one.
                    int count = candidateIps.size();
                    String routeLabel = route == UpstreamRoute.Protected ? "protected" : "vpn";
                    String message1 = lastFailure.getMessage();
                    logger.invoke(Log.WARN,
                            "dns upstream route failed protocol=" + protocolLabel +
                                    " host=" + host + " ip=" + ip +
                                    " candidate=" + candidateIndex + "/" + count +
                                    " route=" + routeLabel + " phase=" +
                                    failureStage + " error=" + message1
                    );
                    break;
                }
            }
        }
        // Keeps the thrown exception non-null when no attempt recorded a failure.
        if (lastFailure == null) {
            String message = "DNS upstream " + host + " has no IPv4 candidates.";
            lastFailure = new IOException(message);
        }
        // The exception thrown comes from the last attempted candidate and route.
        throw lastFailure;
    }

    /**
     * Builds a keyset with one new primary key with a random id, writes it to the same preference
     * that read uses, and returns a manager over it. A null template makes it fail before anything
     * is written.
     */
    public KeysetManager generateKeyset() throws GeneralSecurityException {
        KeyTemplate template = (KeyTemplate) templateOrRouteFailures;
        if (template == null) {
            throw new GeneralSecurityException("cannot read or generate keyset");
        }
        Parameters generator = template.toParameters();
        if (generator == null) {
            com.google.crypto.tink.proto.KeyTemplate protoKeyTemplate;
            try {
                if (generator instanceof LegacyProtoParameters) {
                    LegacyProtoParameters wrapped = (LegacyProtoParameters) generator;
                    protoKeyTemplate = wrapped.getSerialization().getKeyTemplate();
                } else {
                    ProtoParametersSerialization preprocessed =
                            MutableSerializationRegistry.globalInstance().serializeParameters(generator, ProtoParametersSerialization.class);
                    protoKeyTemplate = preprocessed.getKeyTemplate();
                }
            } catch (GeneralSecurityException e) {
                String message = "Parsing parameters failed in getProto()."
                        + " You probably want to call some Tink register function"
                        + " for " + generator;
                throw new TinkBugException(message, e);
            }
            generator = TinkProtoParametersFormat.parse(
                    protoKeyTemplate.toByteArray());
        }
        // The new entry is the only key and is marked primary.
        List<KeyEntryBuilder> newKeys = new ArrayList<KeyEntryBuilder>();
        MonitoringAnnotations annotations = MonitoringAnnotations.EMPTY;
        KeyEntryBuilder newKey = new KeyEntryBuilder(generator);
        IdStrategy keyIdType = IdStrategy.RANDOM;
        newKey.idStrategy = keyIdType;
        newKey.primary = true;
        for (KeyEntryBuilder otherKey : newKeys) {
            otherKey.primary = false;
        }
        newKeys.add(newKey);
        List<KeyEntry> primaryProtoKeys = new ArrayList<>(newKeys.size());
        for (int i1 = 0; i1 < newKeys.size() - 1; i1++) {
            IdStrategy cur = newKeys.get(i1).idStrategy;
            IdStrategy next = newKeys.get(i1 + 1).idStrategy;
            if (cur == keyIdType && next != keyIdType) {
                throw new GeneralSecurityException(
                        "Entries with 'withRandomId()' may only be followed by other entries with "
                                + "'withRandomId()'.");
            }
        }
        // Tracks ids already assigned in this keyset, so a random id that is already taken is
        // redrawn.
        HashSet<Integer> keyIdSet = new HashSet<Integer>();
        Integer primaryKeyId = null;
        for (KeyEntryBuilder entry : newKeys) {
            Parameters templateForNewKey = entry.parameters;
            IdStrategy idRequirement = entry.idStrategy;
            if (idRequirement == null) {
                throw new GeneralSecurityException(
                        "No ID was set (with withFixedId or withRandomId)");
            }
            int keyId;
            if (idRequirement == keyIdType) {
                keyId = 0;
                // Draw random non-zero ids until one is unused.
                while (keyId == 0 || keyIdSet.contains(keyId)) {
                    keyId = 0;
                    while (keyId == 0) {
                        // The four random bytes form a big-endian int; bytes 01 02 03 04 give
                        // 0x01020304, or 16909060. Masking each byte with 0xff stops a negative
                        // byte such as 0x80 from sign-extending into the upper bits.
                        byte[] random = com.google.crypto.tink.internal.Random.randBytes(4);
                        keyId = (random[0] & 0xff) << 24 | (random[1] & 0xff) << 16
                                | (random[2] & 0xff) << 8 | random[3] & 0xff;
                    }
                }
            } else {
                keyId = 0;
            }

            if (keyIdSet.contains(keyId)) {
                throw new GeneralSecurityException(
                        "Id " + keyId + " is used twice in the keyset");
            }

            keyIdSet.add(keyId);
            // The id is passed to key creation only when the parameters require one; otherwise the
            // key gets null.
            Integer requiredKeyId = templateForNewKey.hasIdRequirement() ? Integer.valueOf(keyId) : null;
            Key newKeyData = MutableKeyCreationRegistry.globalInstance().createKey(templateForNewKey, requiredKeyId);

            KeyStatusType keyStatus;
            KeyStatus status = KeyStatus.ENABLED;
            if (status.equals(status)) {
                keyStatus = KeyStatusType.ENABLED;
            } else if (KeyStatus.DISABLED.equals(status)) {
                keyStatus = KeyStatusType.DISABLED;
            } else if (KeyStatus.DESTROYED.equals(status)) {
                keyStatus = KeyStatusType.DESTROYED;
            } else {
                throw new IllegalStateException("Unknown key status");
            }

            boolean isPrimary = entry.primary;
            // The entry records the created key, its status, id and primary flag, with parseFailed
            // set to false and the default origin.
            KeyEntry key1 = new KeyEntry(newKeyData, keyStatus, keyId, isPrimary,
                    false, KeyEntry.DEFAULT_ORIGIN);
            // Exactly one primary is allowed; a second one or none at all makes generation fail.
            if (entry.primary) {
                if (primaryKeyId != null) {
                    throw new GeneralSecurityException("Two primaries were set");
                }
                primaryKeyId = keyId;
            }

            primaryProtoKeys.add(key1);
        }
        if (primaryKeyId == null) {
            throw new GeneralSecurityException("No primary was set");
        }

        KeysetHandle keysetHandle = new KeysetHandle(primaryProtoKeys,
                annotations);
        if (!annotations.isEmpty()) {
            KeyOrigin origin = new KeyOrigin(7);
            List<KeyEntry> keyproto = new ArrayList<>(primaryProtoKeys.size());
            for (KeyEntry key1 : primaryProtoKeys) {
                Key keyData = key1.key;
                KeyStatusType keyStatus = key1.status;
                final int keyId = key1.id;
                final boolean isPrimary = key1.primary;
                final boolean parseFailed = key1.parseFailed;
                KeyEntry copy = new KeyEntry(keyData,
                        keyStatus, keyId, isPrimary,
                        parseFailed, origin);
                keyproto.add(copy);
            }
            keysetHandle = new KeysetHandle(keyproto, annotations,
                    keysetHandle, 10);
        }

        // The writer targets the same preference file and key name that read uses, so a later
        // build finds this keyset.
        String keysetName = (String) keysetNameOrLogger;
        SharedPrefKeysetWriter output = new SharedPrefKeysetWriter((Context) contextOrUpstreams,
                keysetName, (String) prefFileOrProtector);
        Aead masterKey = (Aead) masterKeyOrProtectWarned;
        try {
            if (masterKey != null) {
                // The associated data is the empty array, which readEncryptedKeyset also passes;
                // the two must match for decryption to succeed.
                keysetHandle.writeWithAssociatedData(
                        output, masterKey, new byte[0]);
            } else {
                Keyset proto = keysetHandle.getKeyset();
                // The clear path hex-encodes the proto bytes, matching the Hex.decode in read.
                // commit is synchronous and returns false on failure.
                String serializedKeyset = Hex.encode(proto.toByteArray());
                if (!((SharedPreferences.Editor) output.editor)
                        .putString(keysetName, serializedKeyset)
                        .commit()) {
                    throw new IOException("Failed to write to SharedPreferences");
                }
            }
        } catch (IOException e) {
            // Write failures surface to build as GeneralSecurityException.
            throw new GeneralSecurityException(e);
        }

        return KeysetManager.withKeysetHandle(keysetHandle.handle);
    }

    /**
     * compareAndSet lets only the first protect failure per instance log, even under concurrent
     * calls. The query itself continues either way.
     */
    public void reportProtectFailure(UpstreamServer server, String ip) {
        if (((AtomicBoolean) masterKeyOrProtectWarned).compareAndSet(false, true)) {
            ((TunnelSessionCallback) keysetNameOrLogger).invoke(Log.WARN,
                    "dns upstream protect failed protocol=" +
                    server.protocol.label + " host=" +
                    server.host + " ip=" + ip +
                    " route=protected phase=protect; routing upstream through VPN fallback");
        }
    }

    public Socket openSocket(UpstreamServer server, String ip, UpstreamRoute route)
            throws IOException {
        Socket socket = new Socket();
        try {
            // Binding to an ephemeral local port gives the socket a local endpoint before the
            // protection check and the connect.
            socket.bind(null);

            // When the socket cannot be protected, the connection goes through the VPN instead.
            if (route == UpstreamRoute.Protected
                    && !((ProxySocketCheck) prefFileOrProtector).canUseSocket(socket)) {
                reportProtectFailure(server, ip);
            }

            try {
                // Connect errors are tagged Connect, which is the only stage that makes resolve
                // start a cooldown and fall back.
                socket.connect(
                        new InetSocketAddress(
                                ip, server.port()),
                        TIMEOUT);
            } catch (IOException cause) {
                throw new UpstreamException(
                        FailureStage.Connect,
                        "connect failed: " + cause.getMessage(),
                        cause
                );
            }

            // Read timeout applies once connected.
            socket.setSoTimeout(TIMEOUT);
            return socket;
        } catch (IOException | RuntimeException closeBestEffort) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            throw closeBestEffort;
        }
    }

    /**
     * When the Keystore cannot supply the Aead, the bytes are tried as a clear keyset and the
     * Keystore error is rethrown only if that parse also fails. Decryption failures get the same
     * treatment, so a value stored in clear still loads while a master key URI is set.
     */
    public KeysetManager readEncryptedKeyset(byte[] keysetBytes) throws IOException, GeneralSecurityException {
        try {
            // The Aead is stored for the instance, so ManagedKeyset built from this instance sees
            // the same master key.
            masterKeyOrProtectWarned = new KeystoreClient().getAead((String) masterKeyUriOrClock);
        } catch (GeneralSecurityException | ProviderException ex) {
            try {
                KeysetManager handle = readClearKeyset(keysetBytes);
                Log.w(TAG, "cannot use Android Keystore, it'll be disabled", ex);
                return handle;
            } catch (IOException ignored) {
                throw ex;
            }
        }
        try {
            byte[] associatedData = new byte[0];
            KeysetHandle keysetHandle = KeysetHandle.readWithAssociatedData(
                    BinaryKeysetReader.withInputStream(new ByteArrayInputStream(keysetBytes)),
                    (Aead) masterKeyOrProtectWarned, associatedData);
            return KeysetManager.withKeysetHandle(keysetHandle.handle);
        } catch (IOException | GeneralSecurityException ex) {
            try {
                return readClearKeyset(keysetBytes);
            } catch (IOException ignored) {
                throw ex;
            }
        }
    }

    /**
     * Returns null, meaning the keyset is stored unencrypted, when the key cannot be created or a
     * newly created key yields no Aead. A key that existed beforehand but yields no Aead throws
     * instead, which stops build before it writes anything.
     */
    public Aead readMasterKey() throws KeyStoreException {
        KeystoreClient client = new KeystoreClient();
        boolean keyGenerated;
        try {
            // Reports whether this call created the key, which decides below between throwing and
            // returning null.
            keyGenerated = KeystoreClient.generateKeyIfMissing((String) masterKeyUriOrClock);
        } catch (GeneralSecurityException | ProviderException ex) {
            Log.w(TAG, "cannot use Android Keystore, it'll be disabled", ex);
            return null;
        }
        try {
            return client.getAead((String) masterKeyUriOrClock);
        } catch (GeneralSecurityException | ProviderException ex) {
            if (!keyGenerated) {
                throw new KeyStoreException("the master key " + (String) masterKeyUriOrClock
                        + " exists but is unusable", ex);
            }
            Log.w(TAG, "cannot use Android Keystore, it'll be disabled", ex);
            return null;
        }
    }
}
