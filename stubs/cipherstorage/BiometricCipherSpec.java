// Stand-in for the secure-storage plugin's biometric key cipher: an AES-GCM key in the Android
// keystore that needs user authentication, made on first use.
package cipherstorage;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import securestorage.StorageOptions;

import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class BiometricCipherSpec implements CipherSpec {
    private static final String ALIAS = "secure_storage_biometric_key";
    private final SecretKey key;

    public BiometricCipherSpec(Context context, StorageOptions options) throws Exception {
        key = loadKey();
    }

    /** The keystore key, generated when the alias is missing. */
    public static SecretKey loadKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .setUserAuthenticationRequired(true)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) keyStore.getKey(ALIAS, null);
    }

    @Override
    public byte[] wrap(Key storageKey) throws Exception {
        Cipher cipher = Cipher.getInstance(CipherImpl.GCM);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return CipherImpl.seal(cipher, storageKey.getEncoded());
    }

    @Override
    public Key unwrap(byte[] wrapped, String algorithm) throws Exception {
        return new SecretKeySpec(CipherImpl.open(Cipher.getInstance(CipherImpl.GCM), key, wrapped), algorithm);
    }
}
