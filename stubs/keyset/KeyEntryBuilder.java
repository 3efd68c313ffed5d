// Stand-in for Tink's new-keyset entry (KeysetHandle.Builder.Entry, whose fields are private),
// as the merged keyset builder copies it: a mutable holder of the parameters, id strategy and
// primary flag.
package keyset;

import com.google.crypto.tink.Parameters;

public final class KeyEntryBuilder {
    public final Parameters parameters;
    public IdStrategy idStrategy;
    public boolean primary;

    public KeyEntryBuilder(Parameters parameters) {
        this.parameters = parameters;
    }
}
