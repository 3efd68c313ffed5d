// Stand-in for the secure-storage plugin's storage-cipher modes, each with the API level it
// needs and the maker of its CipherImpl.
package cipherstorage;

import android.content.Context;

public enum BlockMode {
    AES_CBC_PKCS7Padding(1, (context, keyCipher) -> new CipherImpl(context, keyCipher, 0)),
    AES_GCM_NoPadding(23, (context, keyCipher) -> new CipherImpl(context, keyCipher, 1));

    public final int minSdk;
    public final CipherFactory cipherFactory;

    BlockMode(int minSdk, CipherFactory cipherFactory) {
        this.minSdk = minSdk;
        this.cipherFactory = cipherFactory;
    }

    public interface CipherFactory {
        CipherWrapper create(Context context, CipherSpec keyCipher) throws Exception;
    }
}
