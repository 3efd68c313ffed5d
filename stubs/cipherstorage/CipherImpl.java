// Stand-in for the secure-storage plugin's storage cipher, on javax.crypto. kind 0 is AES-CBC
// with PKCS#7 padding (named PKCS5Padding in the JCA; for AES it is the same padding), kind 1 is
// AES-GCM (12-byte IV, 128-bit tag). The AES key is kept in its own preferences, wrapped by the
// key cipher, and made on first use. Output is IV followed by the ciphertext.
package cipherstorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

public final class CipherImpl implements CipherWrapper {
    static final String GCM = "AES/GCM/NoPadding";
    private static final String CBC = "AES/CBC/PKCS5Padding";
    private static final String KEY_PREFERENCES = "SecureStorageKeys";
    private final String transformation;
    private final Key key;

    public CipherImpl(Context context, CipherSpec keyCipher, int kind) throws Exception {
        transformation = kind == 1 ? GCM : CBC;
        SharedPreferences prefs = context.getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
        // One storage key per key cipher, since each wraps it differently.
        String name = "storage_key_" + keyCipher.getClass().getSimpleName();
        String wrapped = prefs.getString(name, null);
        if (wrapped != null) {
            key = keyCipher.unwrap(Base64.decode(wrapped, Base64.NO_WRAP), "AES");
            return;
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        key = generator.generateKey();
        if (!prefs.edit().putString(name, Base64.encodeToString(keyCipher.wrap(key), Base64.NO_WRAP)).commit()) {
            throw new IOException("Failed to write to SharedPreferences");
        }
    }

    @Override
    public byte[] encrypt(byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return seal(cipher, input);
    }

    @Override
    public byte[] decrypt(byte[] input) throws Exception {
        return open(Cipher.getInstance(transformation), key, input);
    }

    /** Encrypts with a cipher set up for encryption and puts its IV in front. */
    public static byte[] seal(Cipher cipher, byte[] input) throws Exception {
        byte[] iv = cipher.getIV();
        byte[] body = cipher.doFinal(input);
        byte[] output = Arrays.copyOf(iv, iv.length + body.length);
        System.arraycopy(body, 0, output, iv.length, body.length);
        return output;
    }

    /** Decrypts IV ‖ ciphertext; a GCM cipher takes a 12-byte IV, a CBC one a block-sized IV. */
    public static byte[] open(Cipher cipher, Key key, byte[] input) throws Exception {
        boolean gcm = cipher.getAlgorithm().contains("GCM");
        int ivLength = gcm ? 12 : cipher.getBlockSize();
        AlgorithmParameterSpec iv = gcm
                ? new GCMParameterSpec(128, input, 0, ivLength)
                : new IvParameterSpec(input, 0, ivLength);
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        return cipher.doFinal(input, ivLength, input.length - ivLength);
    }
}
