// Stand-in for the device's Android keystore: the "AndroidKeyStore" JCA provider that the platform
// installs at process start (java.security.Security.addProvider). Each provider object keeps its
// entries in memory. KeyGenerator "AES" and KeyPairGenerator "RSA" take a KeyGenParameterSpec whose
// alias names the entry and whose key size is used; the keys are ordinary software keys that the
// JDK's Cipher takes. The KeyStore loads with no stream and answers containsAlias, getKey (an RSA
// pair's private key) and getCertificate(alias).getPublicKey() for an RSA pair. Nothing else is
// offered; no user authentication is checked.
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    /** Alias to its SecretKey or KeyPair. */
    private final Map<String, Object> entries = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1", "in-memory stand-in for the device's Android keystore");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object unused) {
                return new Store();
            }
        });
        putService(new Service(this, "KeyGenerator", "AES", AesGenerator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object unused) {
                return new AesGenerator();
            }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", RsaGenerator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object unused) {
                return new RsaGenerator();
            }
        });
    }

    private static UnsupportedOperationException notOffered() {
        return new UnsupportedOperationException("not offered by the Android keystore stand-in");
    }

    private final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            this.spec = (KeyGenParameterSpec) params;
            this.random = random;
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw notOffered();
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw notOffered();
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // A spec with no key size (getKeySize gives -1) makes an empty array here, which
            // SecretKeySpec rejects, whereas the Android keystore falls back to a default AES key
            // size.
            byte[] bytes = new byte[spec.getKeySize() / 8];
            random.nextBytes(bytes);
            // The raw key bytes sit in an ordinary SecretKeySpec, so getEncoded returns them; an
            // Android keystore key gives null from getEncoded and its material stays inside the
            // keystore.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            entries.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    private final class RsaGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            this.spec = (KeyGenParameterSpec) params;
            this.random = random;
        }

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw notOffered();
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // A software RSA generator: the JDK's providers come before this one.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(spec.getKeySize(), random);
                KeyPair pair = generator.generateKeyPair();
                entries.put(spec.getKeystoreAlias(), pair);
                return pair;
            } catch (GeneralSecurityException e) {
                throw new ProviderException(e);
            }
        }
    }

    private final class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) {
                throw notOffered();
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Object entry = entries.get(alias);
            return entry instanceof KeyPair ? ((KeyPair) entry).getPrivate() : (Key) entry;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Object entry = entries.get(alias);
            return entry instanceof KeyPair ? new PublicKeyCertificate(((KeyPair) entry).getPublic()) : null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            throw notOffered();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            throw notOffered();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw notOffered();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw notOffered();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw notOffered();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            // Deleting an entry throws in this stub, while the Android keystore removes the alias.
            throw notOffered();
        }

        @Override
        public Enumeration<String> engineAliases() {
            // Listing aliases throws here; the Android keystore enumerates its entries.
            throw notOffered();
        }

        @Override
        public int engineSize() {
            throw notOffered();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            throw notOffered();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            throw notOffered();
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            throw notOffered();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw notOffered();
        }
    }

    /** Carries an RSA pair's public key, as the device's self-signed certificate does. */
    private static final class PublicKeyCertificate extends Certificate {
        private final PublicKey publicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }

        @Override
        public byte[] getEncoded() {
            // The Android keystore's self-signed certificate gives its X.509 encoding and can be
            // verified; this one throws for both.
            throw notOffered();
        }

        @Override
        public void verify(PublicKey key) {
            throw notOffered();
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
            throw notOffered();
        }

        @Override
        public String toString() {
            return "certificate of " + publicKey;
        }
    }
}
