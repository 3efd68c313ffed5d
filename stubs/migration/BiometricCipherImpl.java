// Stand-in for the secure-storage plugin's biometric storage cipher, on javax.crypto: AES-GCM
// straight on the keystore key of BiometricCipherSpec, output IV followed by the ciphertext.
// The first value uses the Cipher that the biometric prompt authenticated. A GCM Cipher cannot
// encrypt twice with one IV, so each later value re-initialises it for the same key.
package migration;

import android.content.Context;

import cipherstorage.BiometricCipherSpec;
import cipherstorage.CipherImpl;
import cipherstorage.CipherWrapper;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public final class BiometricCipherImpl implements CipherWrapper {
    private final Cipher cipher;
    private final SecretKey key;
    private boolean authenticatedUnused;

    public BiometricCipherImpl(Context context, Cipher cipher) throws Exception {
        this.key = BiometricCipherSpec.loadKey();
        this.authenticatedUnused = cipher != null;
        this.cipher = cipher != null ? cipher : Cipher.getInstance("AES/GCM/NoPadding");
    }

    @Override
    public synchronized byte[] encrypt(byte[] input) throws Exception {
        if (!authenticatedUnused) {
            cipher.init(Cipher.ENCRYPT_MODE, key);
        }
        authenticatedUnused = false;
        return CipherImpl.seal(cipher, input);
    }

    @Override
    public synchronized byte[] decrypt(byte[] input) throws Exception {
        authenticatedUnused = false;
        return CipherImpl.open(cipher, key, input);
    }
}
