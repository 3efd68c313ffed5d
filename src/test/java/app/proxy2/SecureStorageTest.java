/*
 * Exercises NativeShareHandler's algorithm selection, legacy migration and re-encryption against
 * Robolectric shared preferences. The handler is built in one of two ways: from a config
 * preferences file plus requested algorithm names, or from a SecureStorageManager, preferences and
 * an AuthCallback with a trailing mode number. The tests then read the manager's fields and the
 * preferences back. Tests that need the Android keystore add the provider themselves, and
 * removeKeystore takes it out after every test, so each test starts without it.
 */
package app.proxy2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.util.Base64;
import java.security.Security;
import keystore.AndroidKeyStoreProvider;

import cipherstorage.BiometricCipherSpec;
import cipherstorage.CipherWrapper;
import securestorage.AuthCallback;
import securestorage.SecureStorageManager;
import securestorage.StorageOptions;

import java.nio.charset.StandardCharsets;
import java.security.KeyStoreException;
import java.util.HashMap;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SecureStorageTest {
    private static final String BIO = "AES_GCM_NoPadding_BIOMETRIC";
    /**
     * These are the preference keys under which the handler saves the chosen key and storage
     * algorithm names; the tests read and seed them directly.
     */
    private static final String KEY = "FlutterSecureSAlgorithmKey";
    private static final String STORAGE = "FlutterSecureSAlgorithmStorage";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final StorageOptions options = new StorageOptions();

    /**
     * Counts successful callbacks and keeps only the most recent error, so a test can tell how
     * many calls reported success.
     */
    static final class Outcome implements AuthCallback {
        int successes;
        Exception error;

        @Override public void onAuthenticationResult(BiometricPrompt.AuthenticationResult result) { successes++; }
        @Override public void onAuthenticationError(Exception e) { error = e; }
    }

    @After
    public void removeKeystore() {
        Security.removeProvider("AndroidKeyStore");
    }

    private SharedPreferences prefs(String name) {
        return ctx.getSharedPreferences(name, 0);
    }

    /**
     * commit writes synchronously, so the seeded pair is visible to a handler constructed right
     * after.
     */
    private SharedPreferences saved(String key, String storage) {
        SharedPreferences cfg = prefs("cfg");
        cfg.edit().putString(KEY, key).putString(STORAGE, storage).commit();
        return cfg;
    }

    /**
     * Stored values are Base64 without line wraps; decoding and then decrypting with the given
     * cipher recovers the UTF-8 plaintext.
     */
    private static String open(CipherWrapper cipher, String sealed) throws Exception {
        return new String(cipher.decrypt(Base64.decode(sealed, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    @Test
    public void firstRunSavesRequestedPairThatLaterRunsReadBack() {
        SharedPreferences cfg = prefs("cfg");
        // On empty preferences the biometric request reports a change and saves AES_GCM_NoPadding,
        // without the _BIOMETRIC suffix, for both names. A second handler on the same file reads
        // them back and reports no change.
        assertTrue(new NativeShareHandler(cfg, BIO, BIO, options).hasAlgorithmChanged());
        assertEquals("AES_GCM_NoPadding", cfg.getString(KEY, null));
        assertEquals("AES_GCM_NoPadding", cfg.getString(STORAGE, null));
        assertFalse(new NativeShareHandler(cfg, BIO, BIO, options).hasAlgorithmChanged());
    }

    @Test
    public void requestAboveDeviceApiLevelFallsBackToRsaAndCbc() {
        int sdk = Build.VERSION.SDK_INT;
        // Forcing SDK_INT to 22 makes the requested pair fall back; the finally block restores the
        // real level so later tests are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            SharedPreferences cfg = prefs("cfg");
            assertFalse(new NativeShareHandler(cfg, BIO, "AES_GCM_NoPadding", options).hasAlgorithmChanged());
            assertEquals("RSA_ECB_PKCS1Padding", cfg.getString(KEY, null));
            assertEquals("AES_CBC_PKCS7Padding", cfg.getString(STORAGE, null));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void unknownRequestedOrSavedNameIsRejected() {
        // An unknown requested name and an unknown saved name both fail in the constructor, before
        // any method is called.
        assertThrows(IllegalArgumentException.class, () -> new NativeShareHandler(prefs("cfg"), "DES", BIO, options));
        SharedPreferences cfg = saved("Blowfish", "AES_CBC_PKCS7Padding");
        assertThrows(IllegalArgumentException.class, () -> new NativeShareHandler(cfg, BIO, BIO, options));
    }

    @Test
    public void migrationMovesLegacyEntriesAndFallsBackOnFailure() throws Exception {
        Security.addProvider(new AndroidKeyStoreProvider());
        SharedPreferences legacy = prefs("legacy");
        SharedPreferences target = prefs("target");
        SharedPreferences cfg = saved("AES_GCM_NoPadding", "AES_CBC_PKCS7Padding");
        legacy.edit().putString("token", "abc").commit();
        SecureStorageManager mgr = new SecureStorageManager();
        // createStorageCipher relies on the keystore provider added above; the migration below
        // encrypts with this cipher.
        mgr.storageCipher = new NativeShareHandler(cfg, BIO, BIO, options).createStorageCipher(ctx, null);
        Outcome outcome = new Outcome();
        // With mode 2, a successful callback moves token into target in encrypted form, points
        // mgr.preferences at target and sets the migrated flag.
        new NativeShareHandler(mgr, legacy, target, cfg, outcome, 2).onAuthenticationResult(null);
        assertSame(target, mgr.preferences);
        assertTrue(cfg.getBoolean("ENCRYPTED_PREFERENCES_MIGRATED", false));
        assertEquals("abc", open(mgr.storageCipher, target.getString("token", null)));

        // Without a storage cipher the migration falls back to legacy, and an error callback does
        // the same. All three calls still count as successes, with no error recorded.
        mgr.storageCipher = null;
        new NativeShareHandler(mgr, legacy, target, cfg, outcome, 2).onAuthenticationResult(null);
        assertSame(legacy, mgr.preferences);
        mgr.preferences = target;
        new NativeShareHandler(mgr, legacy, target, cfg, outcome, 2).onAuthenticationError(new Exception("x"));
        assertSame(legacy, mgr.preferences);
        assertEquals(3, outcome.successes);
        assertNull(outcome.error);
    }

    @Test
    public void reencryptionSwapsToTheBiometricCipherOrReportsTheFailure() throws Exception {
        SecureStorageManager mgr = new SecureStorageManager();
        mgr.context = ctx;
        mgr.cipherConfig = new NativeShareHandler(prefs("cfg"), BIO, BIO, options);
        HashMap<String, String> values = new HashMap<>();
        values.put("a", "one");
        SharedPreferences data = prefs("data");
        Outcome outcome = new Outcome();
        NativeShareHandler noKeystore = new NativeShareHandler(mgr, null, values, data, outcome, 3);
        // No keystore provider is installed yet, so re-encryption leaves the cipher null and
        // reports a KeyStoreException.
        noKeystore.onAuthenticationResult(null);
        assertNull(mgr.storageCipher);
        assertTrue(outcome.error instanceof KeyStoreException);
        noKeystore.onAuthenticationError(new Exception("cancelled"));
        assertEquals("Migration cancelled: Biometric authentication failed", outcome.error.getMessage());

        // With the provider added and a cipher initialised from the biometric key, both stored
        // values are rewritten under the new mgr.storageCipher. This includes b, which was added
        // after the failed run.
        Security.addProvider(new AndroidKeyStoreProvider());
        Cipher authenticated = Cipher.getInstance("AES/GCM/NoPadding");
        authenticated.init(Cipher.ENCRYPT_MODE, BiometricCipherSpec.loadKey());
        values.put("b", "two");
        new NativeShareHandler(mgr, authenticated, values, data, outcome, 3).onAuthenticationResult(null);
        assertEquals(1, outcome.successes);
        assertEquals("one", open(mgr.storageCipher, data.getString("a", null)));
        assertEquals("two", open(mgr.storageCipher, data.getString("b", null)));
    }
}
