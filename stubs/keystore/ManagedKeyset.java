// Stand-in for Tink's AndroidKeysetManager as built by the merged keyset builder (its
// constructor takes Tink's private builder): the keyset that build() loaded or generated.
package keystore;

import app.dns.DnsUpstream;

import com.google.crypto.tink.KeysetHandle;
import com.google.crypto.tink.KeysetManager;

import java.security.GeneralSecurityException;

public final class ManagedKeyset {
    /** Serialises keyset builds, so two builders never both generate. */
    public static final Object LOCK = new Object();

    private final KeysetManager keysetManager;

    public ManagedKeyset(DnsUpstream builder) {
        this.keysetManager = (KeysetManager) builder.keysetOrPreferredRoutes;
    }

    public KeysetHandle getKeysetHandle() throws GeneralSecurityException {
        return keysetManager.getKeysetHandle();
    }
}
