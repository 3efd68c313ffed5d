// Stand-in for Tink's encrypted keyset write and read as the merged keyset builder calls them:
// hands on to KeysetHandle.writeWithAssociatedData and readWithAssociatedData.
package util;

import com.google.crypto.tink.Aead;
import com.google.crypto.tink.KeysetHandle;
import com.google.crypto.tink.KeysetReader;
import com.google.crypto.tink.KeysetWriter;

import crypto.BiometricCipherImpl;

import java.io.IOException;
import java.security.GeneralSecurityException;

public final class TextUtil {
    private TextUtil() {
    }

    public static void writeEncrypted(BiometricCipherImpl keyset, KeysetWriter writer, Aead masterKey, byte[] associatedData) throws GeneralSecurityException, IOException {
        keyset.handle.writeWithAssociatedData(writer, masterKey, associatedData);
    }

    public static BiometricCipherImpl readEncrypted(KeysetReader reader, Aead masterKey, byte[] associatedData) throws GeneralSecurityException, IOException {
        return new BiometricCipherImpl(KeysetHandle.readWithAssociatedData(reader, masterKey, associatedData));
    }
}
