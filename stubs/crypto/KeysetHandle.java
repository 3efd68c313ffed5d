// Stand-in for Tink's keyset handle as the merged keyset builder copies it (its constructors are
// private in Tink): a wrapper around the real com.google.crypto.tink.KeysetHandle, built through
// Tink's public KeysetHandle.Builder; its encrypted write and read hand on to the real ones.
package crypto;

import com.google.crypto.tink.Aead;
import com.google.crypto.tink.CleartextKeysetHandle;
import com.google.crypto.tink.KeyStatus;
import com.google.crypto.tink.KeysetReader;
import com.google.crypto.tink.KeysetWriter;
import com.google.crypto.tink.internal.MonitoringAnnotations;
import com.google.crypto.tink.proto.KeyStatusType;
import com.google.crypto.tink.proto.Keyset;

import keyset.KeyEntry;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;

public final class KeysetHandle {
    public final com.google.crypto.tink.KeysetHandle handle;

    public KeysetHandle(com.google.crypto.tink.KeysetHandle handle) {
        this.handle = handle;
    }

    public KeysetHandle(List<KeyEntry> entries, MonitoringAnnotations annotations) throws GeneralSecurityException {
        com.google.crypto.tink.KeysetHandle.Builder builder = com.google.crypto.tink.KeysetHandle.newBuilder().setMonitoringAnnotations(annotations);
        for (KeyEntry entry : entries) {
            com.google.crypto.tink.KeysetHandle.Builder.Entry imported = com.google.crypto.tink.KeysetHandle.importKey(entry.key)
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
    public KeysetHandle(List<KeyEntry> entries, MonitoringAnnotations annotations, KeysetHandle unmonitored, int unused) throws GeneralSecurityException {
        this(entries, annotations);
    }

    public static KeysetHandle fromKeyset(Keyset keyset) throws GeneralSecurityException {
        return new KeysetHandle(CleartextKeysetHandle.fromKeyset(keyset));
    }

    public static KeysetHandle readWithAssociatedData(KeysetReader reader, Aead masterKey, byte[] associatedData) throws GeneralSecurityException, IOException {
        return new KeysetHandle(com.google.crypto.tink.KeysetHandle.readWithAssociatedData(reader, masterKey, associatedData));
    }

    public void writeWithAssociatedData(KeysetWriter writer, Aead masterKey, byte[] associatedData) throws GeneralSecurityException, IOException {
        handle.writeWithAssociatedData(writer, masterKey, associatedData);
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
