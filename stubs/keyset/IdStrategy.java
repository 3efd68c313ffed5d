// Stand-in for Tink's key-id strategy of a new keyset entry (package-private in Tink, which the
// merged keyset builder copies).
package keyset;

public enum IdStrategy {
    RANDOM
}
