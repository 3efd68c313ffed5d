// Stand-in for the secure-storage plugin's storage cipher: seals and opens stored values.
package cipherstorage;

public interface CipherWrapper {
    byte[] encrypt(byte[] input) throws Exception;

    byte[] decrypt(byte[] input) throws Exception;
}
