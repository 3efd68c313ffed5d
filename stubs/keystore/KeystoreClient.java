// Stand-in for Tink's Android keystore KMS client as the merged keyset builder calls it (its
// key generation is package-private in Tink): hands on to AndroidKeystoreKmsClient and
// AndroidKeystore.
package keystore;

import com.google.crypto.tink.Aead;
import com.google.crypto.tink.integration.android.AndroidKeystore;
import com.google.crypto.tink.integration.android.AndroidKeystoreKmsClient;
import com.google.crypto.tink.subtle.Validators;

import java.security.GeneralSecurityException;

public final class KeystoreClient {
    /** The keystore AEAD for an "android-keystore://alias" URI. */
    public Aead getAead(String keyUri) throws GeneralSecurityException {
        return new AndroidKeystoreKmsClient().getAead(keyUri);
    }

    /** Makes an AES-256-GCM keystore key under the URI's alias; false when it already exists. */
    public static synchronized boolean generateKeyIfMissing(String keyUri) throws GeneralSecurityException {
        String alias = Validators.validateKmsKeyUriAndRemovePrefix(AndroidKeystoreKmsClient.PREFIX, keyUri);
        if (AndroidKeystore.hasKey(alias)) {
            return false;
        }
        AndroidKeystore.generateNewAes256GcmKey(alias);
        return true;
    }
}
