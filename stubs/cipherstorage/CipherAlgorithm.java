// Stand-in for the secure-storage plugin's key-protection algorithms, on javax.crypto and the
// Android keystore: RSA wraps the storage key with a keystore key pair, AES-GCM uses a keystore
// AES key that needs user authentication.
package cipherstorage;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import securestorage.StorageOptions;

import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public enum CipherAlgorithm {
    RSA_ECB_PKCS1Padding(1, RsaKeyCipher::new),
    AES_GCM_NoPadding(23, BiometricCipherSpec::new);

    public final int minSdk;
    public final KeyCipherFactory keyCipher;

    CipherAlgorithm(int minSdk, KeyCipherFactory keyCipher) {
        this.minSdk = minSdk;
        this.keyCipher = keyCipher;
    }

    public interface KeyCipherFactory {
        CipherSpec create(Context context, StorageOptions options) throws Exception;
    }

    /** An RSA key pair in the Android keystore, made on first use. */
    static final class RsaKeyCipher implements CipherSpec {
        private static final String ALIAS = "secure_storage_rsa_key";
        private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
        private final KeyStore keyStore;

        RsaKeyCipher(Context context, StorageOptions options) throws Exception {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (!keyStore.containsAlias(ALIAS)) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                generator.initialize(new KeyGenParameterSpec.Builder(ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                        .setKeySize(2048)
                        .build());
                generator.generateKeyPair();
            }
        }

        @Override
        public byte[] wrap(Key key) throws Exception {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, keyStore.getCertificate(ALIAS).getPublicKey());
            return cipher.doFinal(key.getEncoded());
        }

        @Override
        public Key unwrap(byte[] wrapped, String algorithm) throws Exception {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, keyStore.getKey(ALIAS, null));
            return new SecretKeySpec(cipher.doFinal(wrapped), algorithm);
        }
    }
}
