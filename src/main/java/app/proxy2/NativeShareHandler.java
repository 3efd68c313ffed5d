/*
 * Bundles several unrelated jobs in one class, each picked by the constructor and tagged in
 * `mode`, with the same six fields reused under different meanings. In mode 0 it builds TCP and
 * UDP proxy sessions with increasing ids. In mode 1 it lets one native tunnel owner hold the
 * tunnel at a time, waiting up to 12 seconds while a busy owner is stopped. In mode 4 it compares
 * saved and requested cipher settings and builds ciphers from them. In mode 5 it copies files into
 * a share cache and launches the system chooser with content URIs. The remaining modes are
 * biometric and storage migration callbacks.
 */
package app.proxy2;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.util.Log;

import channels.EventSink;
import cipherstorage.BiometricCipherSpec;
import cipherstorage.BlockMode;
import cipherstorage.CipherAlgorithm;
import cipherstorage.CipherImpl;
import cipherstorage.CipherSpec;
import cipherstorage.CipherWrapper;
import kotlin.io.CloseableKt;
import kotlin.collections.CollectionsKt;
import dev.fluttercommunity.plus.share.SharePlusPendingIntent;
import kotlin.io.FileAlreadyExistsException;
import kotlin.io.FileSystemException;
import kotlin.io.NoSuchFileException;
import fileprovider.FileProviderPaths;
import fileprovider.FileProviderRoot;
import kotlin.Lazy;
import kotlin.jvm.functions.Function2;
import kotlin.LazyKt;
import migration.BiometricCipherImpl;
import nativebridge.NativeOwnerLock;
import securestorage.AuthCallback;
import securestorage.SecureStorageManager;
import securestorage.StorageOptions;
import shareplus.ShareChannelState;
import kotlin.io.ByteStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;

/**
 * Callers must use the constructor that matches the methods they call, because each method casts
 * the generic fields to the types that its mode stores there. A call in the wrong mode fails with
 * a ClassCastException or a NullPointerException.
 */
public final class NativeShareHandler implements ProxyTransportProvider, AuthCallback {
    /**
     * Set once per constructor and read by the two authentication callbacks to pick a branch. Case
     * 2 is the storage migration, and any other value means the biometric re-encryption.
     */
    public final int mode;
    /**
     * Holds the stop callback in mode 1, the session-id-less callback passed to each session in
     * mode 0, the saved key algorithm in mode 4, the application Context in mode 5, and an auth
     * input (legacy preferences or a Cipher) in the callback modes.
     */
    public final Object context;
    public final Object logger;
    /**
     * In mode 1 this is the monitor that guards owner and pendingOwner and that waiters block on.
     * In mode 4 it is the saved block mode, in mode 5 an optional Activity, and in mode 0 the
     * socket supplier.
     */
    public Object lock;
    /**
     * In mode 1 this is the current tunnel owner, or null when the tunnel is free. In mode 4 it is
     * the block mode to use from now on.
     */
    public Object owner;
    /**
     * In mode 1 this is the owner currently being stopped, and it is non-null while a stop is in
     * progress. In mode 0 it is the session-id counter.
     */
    public Object pendingOwner;

    /**
     * Callback constructor. The mode argument selects the branch in onAuthenticationResult and
     * onAuthenticationError, and the caller must pass objects whose types match that branch's
     * casts.
     */
    public NativeShareHandler(SecureStorageManager secureStorageManager, Object context, Object lock, SharedPreferences sharedPreferences, AuthCallback authCallback, int mode) {
        this.mode = mode;
        this.pendingOwner = secureStorageManager;
        this.context = context;
        this.lock = lock;
        this.logger = sharedPreferences;
        this.owner = authCallback;
    }

    /**
     * Owner-arbitration mode. The lock is a private Object, so only this class synchronizes on it,
     * and owner and pendingOwner start as null, which means the tunnel is free.
     */
    public NativeShareHandler(NativeOwnerLock nativeOwnerLock) {
        this.mode = 1;
        BinaryFunctionSwitch binaryFunctionSwitch = new BinaryFunctionSwitch(3);
        this.context = nativeOwnerLock;
        this.logger = binaryFunctionSwitch;
        this.lock = new Object();
    }

    /**
     * Share mode. No Activity is set, so sharing falls back to the Context. Both the file-provider
     * authority and the PendingIntent flags are computed lazily on first use during share().
     */
    public NativeShareHandler(Context context, ShareChannelState shareChannelState) {
        this.mode = 5;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(shareChannelState, "manager");
        this.context = context;
        this.lock = null;
        this.logger = shareChannelState;
        SocketCloseCallable socketCloseCallable = new SocketCloseCallable(this, 1);
        this.owner = LazyKt.lazy(socketCloseCallable);
        NativeOwnerLock nativeOwnerLock = new NativeOwnerLock(4);
        this.pendingOwner = LazyKt.lazy(nativeOwnerLock);
    }

    /**
     * Cipher-configuration mode: context and lock get the saved algorithms, while logger and owner
     * get the requested ones, so hasAlgorithmChanged can compare the two pairs.
     */
    public NativeShareHandler(SharedPreferences sharedPreferences, String keyAlgorithmName, String storageAlgorithmName, StorageOptions storageOptions) {
        this.mode = 4;
        this.pendingOwner = storageOptions;
        // A null result means nothing was saved yet, or that only one of the two keys was written.
        String savedKeyAlgorithm = sharedPreferences.getString("FlutterSecureSAlgorithmKey", null);
        String savedStorageAlgorithm = sharedPreferences.getString("FlutterSecureSAlgorithmStorage", null);
        BlockMode gcmMode = BlockMode.AES_GCM_NoPadding;
        CipherAlgorithm gcmAlgorithm = CipherAlgorithm.AES_GCM_NoPadding;
        BlockMode cbcMode = BlockMode.AES_CBC_PKCS7Padding;
        CipherAlgorithm rsaAlgorithm = CipherAlgorithm.RSA_ECB_PKCS1Padding;
        // The saved pair is used only when both names exist. If either one is missing, both fall
        // back to RSA plus CBC. An unknown saved name makes Enum.valueOf throw an
        // IllegalArgumentException out of the constructor.
        if (savedKeyAlgorithm != null && savedStorageAlgorithm != null) {
            this.context = "AES_GCM_NoPadding_BIOMETRIC".equals(savedKeyAlgorithm) ? gcmAlgorithm : CipherAlgorithm.valueOf(savedKeyAlgorithm);
            this.lock = "AES_GCM_NoPadding_BIOMETRIC".equals(savedStorageAlgorithm) ? gcmMode : BlockMode.valueOf(savedStorageAlgorithm);
        } else {
            this.context = rsaAlgorithm;
            this.lock = cbcMode;
        }
        // The biometric alias maps to the plain GCM block mode. The biometric difference lies in
        // the CipherSpec chosen later in createCipher, not in the enum.
        BlockMode requestedMode = "AES_GCM_NoPadding_BIOMETRIC".equals(storageAlgorithmName) ? gcmMode : BlockMode.valueOf(storageAlgorithmName);
        // A requested mode whose minSdk is above the running API level is replaced by CBC. For
        // example, with minSdk 23 on API 21 this stores AES_CBC_PKCS7Padding.
        this.owner = requestedMode.minSdk <= Build.VERSION.SDK_INT ? requestedMode : cbcMode;
        CipherAlgorithm requestedAlgorithm = "AES_GCM_NoPadding_BIOMETRIC".equals(keyAlgorithmName) ? gcmAlgorithm : CipherAlgorithm.valueOf(keyAlgorithmName);
        this.logger = requestedAlgorithm.minSdk <= Build.VERSION.SDK_INT ? requestedAlgorithm : rsaAlgorithm;
        // When a saved pair exists it is left untouched, so a change is persisted only when the
        // caller explicitly calls saveAlgorithms later.
        if (savedKeyAlgorithm != null && savedStorageAlgorithm != null) {
            return;
        }
        // On first run the requested pair, after any SDK downgrade, is written asynchronously with
        // apply, so the next construction reads it back as the saved pair.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        saveAlgorithms(editor);
        editor.apply();
    }

    /**
     * Proxy-transport mode: the three fixed function objects are handed to every session, and the
     * share callback source is passed as the session event callback.
     */
    public NativeShareHandler(ShareCallbackSource shareCallbackSource) {
        this.mode = 0;
        MappingFunction mappingFunction = new MappingFunction(4);
        NativeOwnerLock nativeOwnerLock = new NativeOwnerLock(2);
        BinaryFunctionSwitch binaryFunctionSwitch = new BinaryFunctionSwitch(1);
        this.context = mappingFunction;
        this.lock = nativeOwnerLock;
        this.logger = binaryFunctionSwitch;
        this.owner = shareCallbackSource;
        // Session ids start at 1, and getAndIncrement gives each session a distinct id even under
        // concurrent calls.
        this.pendingOwner = new AtomicInteger(1);
    }

    /**
     * Returns true once nextOwner holds the tunnel, and false on a 12-second timeout or on
     * interrupt. A busy owner is first marked as stopping, then stopped outside the lock, and the
     * caller waits until both the owner and the stopping slot are clear.
     */
    public static boolean acquireNativeOwner(NativeShareHandler nativeShareHandler, NativeTunnelOwner nativeTunnelOwner, String reason) {
        nativeShareHandler.getClass();
        Intrinsics.checkNotNullParameter(nativeTunnelOwner, "nextOwner");
        NativeTunnelOwner busyOwner = null;
        synchronized (nativeShareHandler.lock) {
            NativeTunnelOwner currentOwner = (NativeTunnelOwner) nativeShareHandler.owner;
            // The fast path is taken when nothing is held or stopping, or when the caller already
            // is the owner. Re-acquiring by an equal owner succeeds even while another stop is
            // pending.
            if ((currentOwner != null || ((NativeTunnelOwner) nativeShareHandler.pendingOwner) != null) && !Intrinsics.areEqual(currentOwner, nativeTunnelOwner)) {
                // Only the first caller to find a live owner with no stop in progress claims the
                // stop. Later callers skip straight to the wait loop.
                if (currentOwner != null && ((NativeTunnelOwner) nativeShareHandler.pendingOwner) == null) {
                    nativeShareHandler.pendingOwner = currentOwner;
                    ((Function2) nativeShareHandler.logger).invoke(Log.WARN, "native owner busy currentMode=" + currentOwner.mode + " currentAttempt=" + currentOwner.attempt + " nextMode=" + nativeTunnelOwner.mode + " nextAttempt=" + nativeTunnelOwner.attempt + " reason=" + reason);
                    busyOwner = currentOwner;
                }
            } else {
                // The caller takes ownership at once, with no stop or wait.
                nativeShareHandler.owner = nativeTunnelOwner;
                ((Function2) nativeShareHandler.logger).invoke(Log.DEBUG, "native owner acquired mode=" + nativeTunnelOwner.mode + " attempt=" + nativeTunnelOwner.attempt + " reason=" + reason);
                return true;
            }
        }
        // The state is re-checked because the lock was released: the owner may have released
        // itself in the meantime.
        if (busyOwner != null) {
            boolean stopBusyOwner = false;
            synchronized (nativeShareHandler.lock) {
                // The busy owner still holds the tunnel, so the stop callback must run. It runs
                // outside the lock so it can call releaseNativeOwner without blocking on this
                // monitor.
                if (Intrinsics.areEqual((NativeTunnelOwner) nativeShareHandler.owner, busyOwner) && Intrinsics.areEqual((NativeTunnelOwner) nativeShareHandler.pendingOwner, busyOwner)) {
                    stopBusyOwner = true;
                } else if (Intrinsics.areEqual((NativeTunnelOwner) nativeShareHandler.pendingOwner, busyOwner)) {
                    nativeShareHandler.pendingOwner = null;
                    nativeShareHandler.lock.notifyAll();
                }
            }
            // The finally block clears the stopping marker even if the stop callback throws, so
            // other acquirers are not left waiting on a stop that will never finish.
            if (stopBusyOwner) {
                try {
                    ((NativeOwnerLock) nativeShareHandler.context).invoke();
                } finally {
                    // The marker is cleared only if it still names this busy owner, so a stop
                    // claimed meanwhile by another caller is left alone.
                    synchronized (nativeShareHandler.lock) {
                        if (Intrinsics.areEqual((NativeTunnelOwner) nativeShareHandler.pendingOwner, busyOwner)) {
                            nativeShareHandler.pendingOwner = null;
                            nativeShareHandler.lock.notifyAll();
                        }
                    }
                }
            }
        }
        // The deadline is fixed once, so spurious wakeups and repeated notifies cannot extend the
        // total wait beyond 12000 ms.
        long deadline = System.currentTimeMillis() + 12000;
        synchronized (nativeShareHandler.lock) {
            while (true) {
                NativeTunnelOwner currentOwner = (NativeTunnelOwner) nativeShareHandler.owner;
                // Unlike the fast path, this also requires that no stop is pending, so a new owner
                // never takes over while a previous owner is still shutting down.
                if ((currentOwner == null || currentOwner.equals(nativeTunnelOwner)) && ((NativeTunnelOwner) nativeShareHandler.pendingOwner) == null) {
                    nativeShareHandler.owner = nativeTunnelOwner;
                    ((Function2) nativeShareHandler.logger).invoke(Log.DEBUG, "native owner acquired mode=" + nativeTunnelOwner.mode + " attempt=" + nativeTunnelOwner.attempt + " reason=" + reason);
                    return true;
                }
                // The remaining time is recomputed after every wakeup. For example, waking after
                // 5000 ms leaves 7000 ms for the next wait.
                long remaining = deadline - System.currentTimeMillis();
                // On timeout the state is left unchanged and the blocking and stopping owners are
                // logged, with empty text for absent ones.
                if (remaining <= 0) {
                    NativeTunnelOwner blockingOwner = (NativeTunnelOwner) nativeShareHandler.owner;
                    NativeTunnelOwner stoppingOwner = (NativeTunnelOwner) nativeShareHandler.pendingOwner;
                    Function2 logger = (Function2) nativeShareHandler.logger;
                    String currentMode = blockingOwner != null ? blockingOwner.mode : null;
                    if (currentMode == null) {
                        currentMode = "";
                    }
                    String currentAttempt = blockingOwner != null ? blockingOwner.attempt : null;
                    if (currentAttempt == null) {
                        currentAttempt = "";
                    }
                    String stoppingMode = stoppingOwner != null ? stoppingOwner.mode : null;
                    if (stoppingMode == null) {
                        stoppingMode = "";
                    }
                    String stoppingAttempt = stoppingOwner != null ? stoppingOwner.attempt : null;
                    logger.invoke(Log.ERROR, "native owner acquire timed out currentMode=" + currentMode + " currentAttempt=" + currentAttempt + " stoppingMode=" + stoppingMode + " stoppingAttempt=" + (stoppingAttempt == null ? "" : stoppingAttempt) + " nextMode=" + nativeTunnelOwner.mode + " nextAttempt=" + nativeTunnelOwner.attempt + " reason=" + reason);
                    return false;
                }
                // wait releases the monitor, so releaseNativeOwner and the stop cleanup can run
                // and call notifyAll, which wakes this loop to re-check.
                try {
                    nativeShareHandler.lock.wait(remaining);
                } catch (InterruptedException unused) {
                    // The interrupt flag is restored so code higher up the call stack still sees
                    // the interruption, and acquisition gives up without changing ownership.
                    Thread.currentThread().interrupt();
                    ((Function2) nativeShareHandler.logger).invoke(Log.WARN, "native owner acquire interrupted mode=" + nativeTunnelOwner.mode + " attempt=" + nativeTunnelOwner.attempt);
                    return false;
                }
            }
        }
    }

    /**
     * GCM gets the biometric wrapper when the spec is biometric, and otherwise a CipherImpl with
     * variant 1. Other block modes get variant 0, but only if they define a cipher factory.
     */
    public static CipherWrapper createCipher(Context context, CipherSpec cipherSpec, Cipher cipher, BlockMode algorithm) throws Exception {
        if (algorithm == BlockMode.AES_GCM_NoPadding) {
            return cipherSpec instanceof BiometricCipherSpec ? new BiometricCipherImpl(context, cipher) : new CipherImpl(context, cipherSpec, 1);
        }
        if (algorithm.cipherFactory != null) {
            return new CipherImpl(context, cipherSpec, 0);
        }
        // For example, a block mode enum entry with a null cipherFactory ends up here.
        throw new Exception("No implementation available for algorithm: " + algorithm.name());
    }

    /**
     * Returns the part of a MIME type before the first slash, for example "image/png" gives
     * "image". Null or a string without a slash gives "*".
     */
    public static String mimeTypeGroup(String mimeType) {
        if (mimeType == null || !StringsKt.contains((CharSequence) mimeType, (CharSequence) "/", false)) {
            return "*";
        }
        int separatorIndex = StringsKt.indexOf((CharSequence) mimeType, "/", 0, false);
        String group = mimeType.substring(0, separatorIndex);
        Intrinsics.checkNotNullExpressionValue(group, "this as java.lang.String\u2026ing(startIndex, endIndex)");
        return group;
    }

    @Override
    public void onAuthenticationResult(BiometricPrompt.AuthenticationResult authenticationResult) {
        // Called after biometric authentication. The branch decides which of the fields this
        // callback stored it needs to read.
        switch (this.mode) {
            // Migration branch: context holds the legacy preferences and lock holds the new ones.
            // Success and failure both report a null result, so the caller continues in either
            // case and only the active preferences differ.
            case 2:
                AuthCallback result2 = (AuthCallback) this.owner;
                SharedPreferences pref = (SharedPreferences) this.lock;
                SharedPreferences legacyCipherSpec = (SharedPreferences) this.context;
                SecureStorageManager secureStorageManager2 = (SecureStorageManager) this.pendingOwner;
                try {
                    // If migrate throws, the catch block restores the legacy preferences and no
                    // migrated flag is written, so the migration is tried again next time.
                    SecureStorageManager.migrate(secureStorageManager2, legacyCipherSpec, pref);
                    secureStorageManager2.preferences = pref;
                    Log.i("FlutterSecureStorage", "Migration completed successfully. Now using custom cipher storage.");
                    // commit writes synchronously, so the migrated flag is on disk before the
                    // caller is told the migration finished.
                    SharedPreferences.Editor editor = ((SharedPreferences) this.logger).edit();
                    editor.putBoolean("ENCRYPTED_PREFERENCES_MIGRATED", true);
                    editor.commit();
                    result2.onAuthenticationResult(null);
                    return;
                } catch (Exception e2) {
                    Log.e("FlutterSecureStorage", "Migration failed. Falling back to EncryptedSharedPreferences.", e2);
                    secureStorageManager2.preferences = legacyCipherSpec;
                    result2.onAuthenticationResult(null);
                    return;
                }
            // Biometric re-encryption branch: context is the Cipher unlocked by the prompt, lock
            // holds the decrypted values, and logger is the target preferences.
            default:
                AuthCallback result = (AuthCallback) this.owner;
                SecureStorageManager secureStorageManager = (SecureStorageManager) this.pendingOwner;
                try {
                    Log.d("FlutterSecureStorage", "Step 5/6: Initializing current biometric cipher...");
                    // Needs the authenticated Cipher from this result, which is why this step can
                    // only run inside the callback.
                    CipherWrapper biometricCipher = secureStorageManager.cipherConfig.createBiometricCipher(secureStorageManager.context, (Cipher) this.context);
                    Log.d("FlutterSecureStorage", "Step 6/6: Encrypting all data with current biometric cipher...");
                    // The storage cipher is switched only after every value is encrypted, so a
                    // failure here leaves the previous cipher in use and the error goes to the
                    // caller.
                    SecureStorageManager.encryptAll((HashMap) this.lock, (SharedPreferences) this.logger, biometricCipher);
                    secureStorageManager.storageCipher = biometricCipher;
                    Log.i("FlutterSecureStorage", "Non-biometric→Biometric migration completed! Data now requires biometric authentication.");
                    result.onAuthenticationResult(null);
                    return;
                } catch (Exception e) {
                    Log.e("FlutterSecureStorage", "Failed to complete migration after authentication", e);
                    result.onAuthenticationError(e);
                    return;
                }
        }
    }

    @Override
    public DatagramSession createUdpRelay(ProxyConnectRequest proxyTarget) throws SocketException {
        // Each relay gets the next session id and a fresh unbound DatagramSocket, whose creation
        // can throw the declared SocketException.
        return new DatagramSession(new ProxySessionDescriptor(((AtomicInteger) this.pendingOwner).getAndIncrement(), proxyTarget, System.currentTimeMillis()), (kotlin.jvm.functions.Function1) this.context, new DatagramSocket(), (kotlin.jvm.functions.Function2) this.owner);
    }

    @Override
    public ProxyTransport createTransport(ProxyConnectRequest proxyTarget) {
        // The socket comes from the supplier held in lock, which is called once per transport, so
        // each TCP session gets its own socket.
        return new TcpSessionImpl(new ProxySessionDescriptor(((AtomicInteger) this.pendingOwner).getAndIncrement(), proxyTarget, System.currentTimeMillis()), (kotlin.jvm.functions.Function1) this.context, (Socket) ((kotlin.jvm.functions.Function0) this.lock).invoke(), (kotlin.jvm.functions.Function2) this.logger, (kotlin.jvm.functions.Function2) this.owner);
    }

    /**
     * Uses the requested pair (logger and owner), which is the configuration that saveAlgorithms
     * persists.
     */
    public CipherWrapper createBiometricCipher(Context context, Cipher cipher) throws Exception {
        return createCipher(context, ((CipherAlgorithm) this.logger).keyCipher.create(context, (StorageOptions) this.pendingOwner), cipher, (BlockMode) this.owner);
    }

    /**
     * Builds the key spec from the saved key algorithm, meaning the one data was last written
     * with.
     */
    public CipherSpec resolveAlgorithm(Context context) throws Exception {
        return ((CipherAlgorithm) this.context).keyCipher.create(context, (StorageOptions) this.pendingOwner);
    }

    /**
     * Uses the saved pair (context and lock), so existing data can still be decrypted before a
     * switch to the requested pair.
     */
    public CipherWrapper createStorageCipher(Context context, Cipher cipher) throws Exception {
        return createCipher(context, ((CipherAlgorithm) this.context).keyCipher.create(context, (StorageOptions) this.pendingOwner), cipher, (BlockMode) this.lock);
    }

    /**
     * Prefers the Activity's cache directory when one is set. Every copy and every inside-cache
     * check goes through this one path.
     */
    public File getShareCacheDir() {
        Activity activity = (Activity) this.lock;
        return new File((activity == null ? (Context) this.context : activity).getCacheDir(), "share_plus");
    }

    /**
     * Only the current owner can release. A stale or mismatched release is logged and ignored, so
     * an old attempt cannot free a newer owner's hold.
     */
    public void releaseNativeOwner(NativeTunnelOwner nativeTunnelOwner, String reason) {
        Intrinsics.checkNotNullParameter(nativeTunnelOwner, "expectedOwner");
        synchronized (this.lock) {
            NativeTunnelOwner currentOwner = (NativeTunnelOwner) this.owner;
            if (!Intrinsics.areEqual(currentOwner, nativeTunnelOwner)) {
                Function2 logger = (Function2) this.logger;
                String requestedMode = nativeTunnelOwner.mode;
                String requestedAttempt = nativeTunnelOwner.attempt;
                String currentMode = currentOwner != null ? currentOwner.mode : null;
                if (currentMode == null) {
                    currentMode = "";
                }
                String currentAttempt = currentOwner != null ? currentOwner.attempt : null;
                logger.invoke(Log.DEBUG, "native owner release ignored requestedMode=" + requestedMode + " requestedAttempt=" + requestedAttempt + " currentMode=" + currentMode + " currentAttempt=" + (currentAttempt != null ? currentAttempt : "") + " reason=" + reason);
                return;
            }
            // notifyAll wakes every thread waiting in acquireNativeOwner so each re-checks its own
            // condition.
            this.owner = null;
            this.lock.notifyAll();
        }
        ((Function2) this.logger).invoke(Log.DEBUG, "native owner released mode=" + nativeTunnelOwner.mode + " attempt=" + nativeTunnelOwner.attempt + " reason=" + reason);
    }

    /**
     * Returns true when either the key algorithm or the block mode differs between the saved pair
     * and the requested pair.
     */
    public boolean hasAlgorithmChanged() {
        return (((CipherAlgorithm) this.context) == ((CipherAlgorithm) this.logger) && ((BlockMode) this.lock) == ((BlockMode) this.owner)) ? false : true;
    }

    /**
     * Reads text, uri, subject, title, paths and mimeTypes from the map. It copies each path into
     * the share cache, turns the copies into file-provider content URIs, grants read access, and
     * starts a chooser.
     */
    public void share(Map map) throws IOException {
        try {
            Context context = (Context) this.context;
            Intrinsics.checkNotNullParameter(map, "arguments");
            // Leftovers from an earlier share are cleared first. File.delete removes only files
            // and empty directories, so a non-empty subdirectory and the cache directory itself
            // can survive this pass.
            File shareCacheDir = getShareCacheDir();
            File[] cachedFiles = shareCacheDir.listFiles();
            if (shareCacheDir.exists() && cachedFiles != null && cachedFiles.length != 0) {
                for (File file : cachedFiles) {
                    file.delete();
                }
                shareCacheDir.delete();
            }
            // Any of these values may be absent. A value that is not a String makes this cast
            // throw, and the error is rethrown by the catch at the end.
            String text = (String) map.get("text");
            String uri = (String) map.get("uri");
            String subject = (String) map.get("subject");
            String title = (String) map.get("title");
            // Elements that are not strings are dropped, so a list holding only non-strings ends
            // in the "No files found" error.
            List pathList = (List) map.get("paths");
            ArrayList<String> paths;
            if (pathList != null) {
                paths = new ArrayList<>();
                for (Object obj : pathList) {
                    if (obj instanceof String) {
                        paths.add((String) obj);
                    }
                }
            } else {
                paths = null;
            }
            List mimeTypeList = (List) map.get("mimeTypes");
            ArrayList<String> mimeTypes;
            if (mimeTypeList != null) {
                mimeTypes = new ArrayList<>();
                for (Object obj2 : mimeTypeList) {
                    if (obj2 instanceof String) {
                        mimeTypes.add((String) obj2);
                    }
                }
            } else {
                mimeTypes = null;
            }
            ArrayList<Uri> uris;
            // A null paths list means a text-only share. A present but empty list goes on to the
            // empty-URI error below.
            if (paths != null) {
                uris = new ArrayList<>(paths.size());
                for (String sharedPath : paths) {
                    File sourceFile = new File(sharedPath);
                    boolean insideCacheDir;
                    // Files that already live in the share cache are rejected, because they would
                    // be deleted and overwritten in place. If a canonical path cannot be resolved,
                    // the file is treated as outside the cache.
                    try {
                        String canonicalPath = sourceFile.getCanonicalPath();
                        Intrinsics.checkNotNull(canonicalPath);
                        String cacheCanonicalPath = getShareCacheDir().getCanonicalPath();
                        Intrinsics.checkNotNullExpressionValue(cacheCanonicalPath, "getCanonicalPath(...)");
                        insideCacheDir = StringsKt.startsWith(canonicalPath, cacheCanonicalPath, false);
                    } catch (IOException unused) {
                        insideCacheDir = false;
                    }
                    if (insideCacheDir) {
                        throw new IOException("Shared file can not be located in '" + getShareCacheDir().getCanonicalPath() + "'");
                    }
                    File targetDir = getShareCacheDir();
                    if (!targetDir.exists()) {
                        targetDir.mkdirs();
                    }
                    // Copies are flattened to their base name, so two paths with the same name
                    // both resolve to one cache file, and the later copy replaces the earlier one.
                    File targetFile = new File(targetDir, sourceFile.getName());
                    if (!sourceFile.exists()) {
                        throw new NoSuchFileException(sourceFile, null, "The source file doesn't exist.");
                    }
                    if (targetFile.exists() && !targetFile.delete()) {
                        throw new FileAlreadyExistsException(sourceFile, targetFile, "Tried to overwrite the destination, but failed to delete it.");
                    }
                    // A directory source produces an empty directory in the cache, and its
                    // contents are not copied.
                    if (sourceFile.isDirectory()) {
                        if (!targetFile.mkdirs()) {
                            throw new FileSystemException(sourceFile, targetFile, "Failed to create target directory.");
                        }
                    } else {
                        File parentFile = targetFile.getParentFile();
                        if (parentFile != null) {
                            parentFile.mkdirs();
                        }
                        // The nested try blocks close the output and then the input. closeFinally
                        // adds a close failure as suppressed to the copy failure instead of
                        // replacing it.
                        FileInputStream fileInputStream = new FileInputStream(sourceFile);
                        try {
                            FileOutputStream fileOutputStream = new FileOutputStream(targetFile);
                            try {
                                ByteStreamsKt.copyTo(fileInputStream, fileOutputStream, 8192);
                            } catch (Throwable th) {
                                CloseableKt.closeFinally(fileOutputStream, th);
                                throw th;
                            }
                            fileOutputStream.close();
                        } catch (Throwable th2) {
                            CloseableKt.closeFinally(fileInputStream, th2);
                            throw th2;
                        }
                        fileInputStream.close();
                    }
                    Context shareContext = (Activity) this.lock;
                    if (shareContext == null) {
                        shareContext = context;
                    }
                    // The lazily computed authority is resolved only on first use. It selects
                    // which provider's configured roots are searched below.
                    FileProviderRoot fileProviderRoot = FileProviderPaths.getRoot(shareContext, (String) ((Lazy) this.owner).getValue());
                    String targetPath;
                    try {
                        targetPath = targetFile.getCanonicalPath();
                    } catch (IOException unused2) {
                        throw new IllegalArgumentException("Failed to resolve canonical path for " + targetFile);
                    }
                    // Matching requires the root path plus a slash as a prefix, so
                    // "/data/files2/a" does not match a root "/data/files".
                    Iterator rootIterator = fileProviderRoot.roots.entrySet().iterator();
                    Map.Entry entry = null;
                    while (rootIterator.hasNext()) {
                        Map.Entry candidate = (Map.Entry) rootIterator.next();
                        String path = ((File) candidate.getValue()).getPath();
                        // Pick the most specific configured root that contains the file.
                        if (FileProviderPaths.trimTrailingSlash(targetPath).startsWith(FileProviderPaths.trimTrailingSlash(path) + '/') && (entry == null || path.length() > ((File) entry.getValue()).getPath().length())) {
                            entry = candidate;
                        }
                    }
                    // The copy exists, but no provider root covers the cache directory, so it
                    // cannot be shared.
                    if (entry == null) {
                        throw new IllegalArgumentException(util.HashUtil.concat("Failed to find configured root that contains ", targetPath));
                    }
                    // This strips the root and its separator. For example, root "/d/cache" and
                    // target "/d/cache/share_plus/a.png" give "share_plus/a.png".
                    String rootPath = ((File) entry.getValue()).getPath();
                    if (rootPath.endsWith("/")) {
                        targetPath = targetPath.substring(rootPath.length());
                    } else {
                        targetPath = targetPath.substring(rootPath.length() + 1);
                    }
                    uris.add(new Uri.Builder().scheme("content").authority(fileProviderRoot.authority).encodedPath(Uri.encode((String) entry.getKey()) + '/' + Uri.encode(targetPath, "/")).build());
                }
            } else {
                uris = null;
            }
            // Without files this is a plain-text SEND. The uri argument takes priority over text
            // as the shared body.
            Intent intent = new Intent();
            if (uris == null) {
                intent.setAction("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", uri != null ? uri : text);
                if (!(subject == null || StringsKt.isBlank((CharSequence) subject))) {
                    intent.putExtra("android.intent.extra.SUBJECT", subject);
                }
                if (!(title == null || StringsKt.isBlank((CharSequence) title))) {
                    intent.putExtra("android.intent.extra.TITLE", title);
                }
            } else {
                // For example, paths [5] or [] both end up here, because no string entries survive
                // the filter.
                if (uris.isEmpty()) {
                    throw new IOException("Error sharing files: No files found");
                }
                String mimeType;
                if (uris.size() == 1) {
                    mimeType = !(mimeTypes == null || mimeTypes.isEmpty()) ? (String) CollectionsKt.first((List) mimeTypes) : "*/*";
                    intent.setAction("android.intent.action.SEND");
                    intent.setType(mimeType);
                    intent.putExtra("android.intent.extra.STREAM", (Parcelable) CollectionsKt.first((List) uris));
                } else {
                    intent.setAction("android.intent.action.SEND_MULTIPLE");
                    if (mimeTypes == null || mimeTypes.isEmpty()) {
                        mimeType = "*/*";
                    } else if (mimeTypes.size() == 1) {
                        mimeType = (String) CollectionsKt.first((List) mimeTypes);
                    } else {
                        // Narrow to a common "group/*" type, or fall back to "*/*" when the groups differ.
                        mimeType = (String) CollectionsKt.first((List) mimeTypes);
                        int lastIndex = mimeTypes.size() - 1;
                        if (1 <= lastIndex) {
                            int index = 1;
                            while (true) {
                                if (!Intrinsics.areEqual(mimeType, mimeTypes.get(index))) {
                                    if (!mimeTypeGroup(mimeType).equals(mimeTypeGroup(mimeTypes.get(index)))) {
                                        mimeType = "*/*";
                                        break;
                                    }
                                    mimeType = mimeTypeGroup(mimeTypes.get(index)).concat("/*");
                                }
                                if (index == lastIndex) {
                                    break;
                                }
                                index++;
                            }
                        }
                    }
                    intent.setType(mimeType);
                    intent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);
                }
                if (!(text == null || StringsKt.isBlank((CharSequence) text))) {
                    intent.putExtra("android.intent.extra.TEXT", text);
                }
                if (!(subject == null || StringsKt.isBlank((CharSequence) subject))) {
                    intent.putExtra("android.intent.extra.SUBJECT", subject);
                }
                if (!(title == null || StringsKt.isBlank((CharSequence) title))) {
                    intent.putExtra("android.intent.extra.TITLE", title);
                }
                // This flag lets the receiving app read the URIs carried in this intent.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // The chooser reports the chosen target through a broadcast to the share-plus
            // receiver. The lazily computed flags are combined with FLAG_UPDATE_CURRENT so the
            // existing PendingIntent's extras are refreshed.
            Intent chooserIntent = Intent.createChooser(intent, title, PendingIntent.getBroadcast(context, 0, new Intent(context, (Class<?>) SharePlusPendingIntent.class), ((Number) ((Lazy) this.pendingOwner).getValue()).intValue() | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
            // Every app that can handle the chooser gets an explicit read and write grant on each
            // URI, on top of the intent flag.
            if (uris != null) {
                Activity activity2 = (Activity) this.lock;
                Context context2 = activity2 == null ? (Context) this.context : activity2;
                List<ResolveInfo> resolveInfos = context2.getPackageManager().queryIntentActivities(chooserIntent, PackageManager.MATCH_DEFAULT_ONLY);
                Intrinsics.checkNotNullExpressionValue(resolveInfos, "queryIntentActivities(...)");
                Iterator<ResolveInfo> resolveIterator = resolveInfos.iterator();
                while (resolveIterator.hasNext()) {
                    String packageName = resolveIterator.next().activityInfo.packageName;
                    for (Uri fileUri : uris) {
                        Context grantContext = (Activity) this.lock;
                        if (grantContext == null) {
                            grantContext = (Context) this.context;
                        }
                        grantContext.grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                }
            }
            Intrinsics.checkNotNull(chooserIntent);
            // With an Activity the chooser is started for a result, and the outcome is reported
            // there.
            Activity activity4 = (Activity) this.lock;
            if (activity4 != null) {
                activity4.startActivityForResult(chooserIntent, 22643);
                return;
            }
            // Starting from a plain Context needs a new task.
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ShareChannelState shareChannelState = (ShareChannelState) this.logger;
            // The pending Dart callback is completed once with the unavailable result, because a
            // plain context start gives no activity result. compareAndSet makes sure a later
            // completion does not report it again.
            if (shareChannelState.callbackConsumed.compareAndSet(false, true)) {
                EventSink eventSink = shareChannelState.eventSink;
                if (eventSink != null) {
                    eventSink.success("dev.fluttercommunity.plus/share/unavailable");
                    shareChannelState.eventSink = null;
                }
            }
            // Any failure from here or above reaches the catch below.
            context.startActivity(chooserIntent);
        } catch (Throwable th4) {
            // Checked exceptions such as NoSuchFileException pass through unwrapped, even though
            // only IOException is declared.
            throw sneakyThrow(th4);
        }
    }

    /**
     * Asks the current owner to stop through the stop callback, either unconditionally when the
     * argument is null or only if the argument matches. It does not clear owner itself, which is
     * left to releaseNativeOwner.
     */
    public void stopNativeOwner(NativeTunnelOwner nativeTunnelOwner, String reason) {
        NativeTunnelOwner currentOwner;
        // Only the read happens under the lock. The stop callback runs outside it so the callback
        // can re-enter release or acquire.
        synchronized (this.lock) {
            currentOwner = (NativeTunnelOwner) this.owner;
        }
        if (currentOwner == null) {
            return;
        }
        if (nativeTunnelOwner == null || currentOwner.equals(nativeTunnelOwner)) {
            ((Function2) this.logger).invoke(Log.DEBUG, "native owner stop mode=" + currentOwner.mode + " attempt=" + currentOwner.attempt + " reason=" + reason);
            ((NativeOwnerLock) this.context).invoke();
            return;
        }
        // A stop request for an owner that no longer holds the tunnel is logged and otherwise
        // ignored.
        Function2 logger = (Function2) this.logger;
        String requestedMode = nativeTunnelOwner.mode;
        String requestedAttempt = nativeTunnelOwner.attempt;
        String currentMode = currentOwner.mode;
        String currentAttempt = currentOwner.attempt;
        logger.invoke(Log.DEBUG, "native owner stop ignored requestedMode=" + requestedMode + " requestedAttempt=" + requestedAttempt + " currentMode=" + currentMode + " currentAttempt=" + currentAttempt + " reason=" + reason);
    }

    @Override
    public void onAuthenticationError(Exception exc) {
        // In the migration branch, a cipher failure switches back to the legacy preferences and
        // still reports success. That way startup continues on EncryptedSharedPreferences instead
        // of failing.
        switch (this.mode) {
            case 2:
                Log.e("FlutterSecureStorage", "Cipher initialization failed during migration. Using EncryptedSharedPreferences.", exc);
                ((SecureStorageManager) this.pendingOwner).preferences = (SharedPreferences) this.context;
                ((AuthCallback) this.owner).onAuthenticationResult(null);
                return;
            // In the re-encryption branch the failure is wrapped, so the caller sees a
            // cancellation with the original exception as its cause, and storageCipher is left
            // unchanged.
            default:
                Log.e("FlutterSecureStorage", "Biometric authentication failed for migration", exc);
                ((AuthCallback) this.owner).onAuthenticationError(new Exception("Migration cancelled: Biometric authentication failed", exc));
                return;
        }
    }

    /**
     * Writes the requested pair under the same keys the cipher constructor reads. The caller
     * chooses between apply and commit.
     */
    public void saveAlgorithms(SharedPreferences.Editor editor) {
        editor.putString("FlutterSecureSAlgorithmKey", ((CipherAlgorithm) this.logger).name());
        editor.putString("FlutterSecureSAlgorithmStorage", ((BlockMode) this.owner).name());
    }

    /**
     * The unchecked cast to T lets any Throwable, including a checked one, leave without a
     * declaration. It never returns normally, and the RuntimeException return type lets callers
     * write throw sneakyThrow(t) for the compiler.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
