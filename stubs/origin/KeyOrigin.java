// Stand-in for Tink's keyset-entry consumer token (KeysetHandle.Entry's EntryConsumer), as the
// merged keyset builder copies it. The kind is the compiler's lambda-group index; Tink's public
// builder takes no consumer, so nothing reads it.
package origin;

public final class KeyOrigin {
    public KeyOrigin(int kind) {
    }
}
