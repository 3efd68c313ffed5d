// Stand-in for Tink's keyset handle as the merged keyset builder copies it (its constructors are
// private in Tink): a wrapper around the real com.google.crypto.tink.KeysetHandle, built through
// Tink's public KeysetHandle.Builder.
package crypto;

import com.google.crypto.tink.CleartextKeysetHandle;
import com.google.crypto.tink.KeyStatus;
import com.google.crypto.tink.KeysetHandle;
import com.google.crypto.tink.internal.MonitoringAnnotations;
import com.google.crypto.tink.proto.KeyStatusType;
import com.google.crypto.tink.proto.Keyset;

import keyset.KeyEntry;

import java.security.GeneralSecurityException;
import java.util.List;

public final class BiometricCipherImpl {
    public final KeysetHandle handle;

    public BiometricCipherImpl(KeysetHandle handle) {
        this.handle = handle;
    }

    public BiometricCipherImpl(List<KeyEntry> entries, MonitoringAnnotations annotations) throws GeneralSecurityException {
        KeysetHandle.Builder builder = KeysetHandle.newBuilder().setMonitoringAnnotations(annotations);
        for (KeyEntry entry : entries) {
            KeysetHandle.Builder.Entry imported = KeysetHandle.importKey(entry.key)
                    .withFixedId(entry.id)
                    .setStatus(toKeyStatus(entry.status));
            if (entry.primary) {
                imported.makePrimary();
            }
            builder.addEntry(imported);
        }
        this.handle = builder.build();
    }

    /** Tink's public builder needs neither the unmonitored handle nor the lambda-group index. */
    public BiometricCipherImpl(List<KeyEntry> entries, MonitoringAnnotations annotations, BiometricCipherImpl unmonitored, int unused) throws GeneralSecurityException {
        this(entries, annotations);
    }

    public static BiometricCipherImpl fromKeyset(Keyset keyset) throws GeneralSecurityException {
        return new BiometricCipherImpl(CleartextKeysetHandle.fromKeyset(keyset));
    }

    public Keyset getKeyset() {
        return CleartextKeysetHandle.getKeyset(handle);
    }

    private static KeyStatus toKeyStatus(KeyStatusType status) throws GeneralSecurityException {
        switch (status) {
            case ENABLED:
                return KeyStatus.ENABLED;
            case DISABLED:
                return KeyStatus.DISABLED;
            case DESTROYED:
                return KeyStatus.DESTROYED;
            default:
                throw new GeneralSecurityException("Unknown key status " + status);
        }
    }
}
