// Stand-in for the secure-storage plugin's key cipher: protects the storage AES key with a key
// held in the Android keystore.
package cipherstorage;

import java.security.Key;

public interface CipherSpec {
    byte[] wrap(Key key) throws Exception;

    Key unwrap(byte[] wrapped, String algorithm) throws Exception;
}
