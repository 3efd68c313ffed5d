// Stand-in for the secure-storage plugin's storage object: the preferences in use, the cipher
// configuration (a mode-4 NativeShareHandler) and the storage cipher. Values are stored as
// Base64 of the storage cipher's output.
package securestorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import app.proxy2.NativeShareHandler;
import cipherstorage.CipherWrapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class SecureStorageManager {
    public Context context;
    public SharedPreferences preferences;
    public NativeShareHandler cipherConfig;
    public CipherWrapper storageCipher;

    /** Writes every String entry of legacy into target, sealed by the manager's storage cipher. */
    public static void migrate(SecureStorageManager manager, SharedPreferences legacy, SharedPreferences target) throws Exception {
        HashMap<String, String> values = new HashMap<>();
        for (Map.Entry<String, ?> entry : legacy.getAll().entrySet()) {
            if (entry.getValue() instanceof String) {
                values.put(entry.getKey(), (String) entry.getValue());
            }
        }
        encryptAll(values, target, manager.storageCipher);
    }

    /** Seals every value with cipher and commits them all to target; any failure throws. */
    public static void encryptAll(HashMap<String, String> values, SharedPreferences target, CipherWrapper cipher) throws Exception {
        if (cipher == null) {
            throw new IllegalStateException("No storage cipher");
        }
        SharedPreferences.Editor editor = target.edit();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            byte[] sealed = cipher.encrypt(entry.getValue().getBytes(StandardCharsets.UTF_8));
            editor.putString(entry.getKey(), Base64.encodeToString(sealed, Base64.NO_WRAP));
        }
        if (!editor.commit()) {
            throw new IOException("Failed to write to SharedPreferences");
        }
    }
}
