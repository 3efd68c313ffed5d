// Stand-in for the secure-storage plugin's options: handed to the key ciphers, which read none
// of them.
package securestorage;

public final class StorageOptions {
}
