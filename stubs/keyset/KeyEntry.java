// Stand-in for Tink's keyset entry (KeysetHandle.Entry, whose 6-argument constructor is
// private), as the merged keyset builder copies it: an immutable key with its status, id and
// flags. The origin is taken and dropped: Tink's public builder has no place for it.
package keyset;

import com.google.crypto.tink.Key;
import com.google.crypto.tink.proto.KeyStatusType;

import origin.KeyOrigin;

public final class KeyEntry {
    /** Tink's "no export logging" consumer. */
    public static final KeyOrigin DEFAULT_ORIGIN = new KeyOrigin(0);

    public final Key key;
    public final KeyStatusType status;
    public final int id;
    public final boolean primary;
    public final boolean parseFailed;

    public KeyEntry(Key key, KeyStatusType status, int id, boolean primary, boolean parseFailed, KeyOrigin origin) {
        this.key = key;
        this.status = status;
        this.id = id;
        this.primary = primary;
        this.parseFailed = parseFailed;
    }
}
