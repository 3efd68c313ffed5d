// Stand-in for Tink's keyset-entry consumer token (KeysetHandle.Entry's EntryConsumer), as the
// merged keyset builder copies it. The kind is the compiler's lambda-group index; it is only
// kept.
package origin;

public final class KeyOrigin {
    public final int kind;

    public KeyOrigin(int kind) {
        this.kind = kind;
    }
}
