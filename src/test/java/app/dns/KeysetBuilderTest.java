/*
 * Checks that DnsUpstream, given a context, names and a Tink AEAD template through its fields,
 * builds a keyset once, stores it in shared preferences under "keyset" in file "keys", and hands
 * back the same primary key on every later build. The first test installs AndroidKeyStoreProvider,
 * so the stored bytes are encrypted under the master key URI and are read back through
 * KeystoreClient. The second runs with no such provider and reads the stored bytes as a cleartext
 * keyset. The third checks the errors for a missing template and for stored values that cannot be
 * decoded. Robolectric supplies the Context and its preferences.
 */
package app.dns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.google.crypto.tink.Aead;
import com.google.crypto.tink.BinaryKeysetReader;
import com.google.crypto.tink.KeyTemplate;
import com.google.crypto.tink.KeysetHandle;
import com.google.crypto.tink.RegistryConfiguration;
import com.google.crypto.tink.aead.AeadConfig;
import com.google.crypto.tink.aead.PredefinedAeadParameters;

import java.io.CharConversionException;
import java.security.KeyStoreException;
import java.security.Security;

import keystore.AndroidKeyStoreProvider;
import keystore.KeystoreClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeysetBuilderTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * The AEAD key managers must be registered before any keyset is generated or any Aead
     * primitive is taken from a handle, so this runs before each test.
     */
    @Before
    public void register() throws Exception {
        AeadConfig.register();
    }

    /**
     * Every builder made in one test uses the same names, so a later build finds the entry an
     * earlier build stored. A null template leaves build nothing to generate from when no keyset
     * is stored.
     */
    private DnsUpstream builder(Object template) {
        DnsUpstream builder = new DnsUpstream();
        builder.contextOrUpstreams = ctx;
        builder.keysetNameOrLogger = "keyset";
        builder.prefFileOrProtector = "keys";
        builder.masterKeyUriOrClock = "android-keystore://master";
        builder.templateOrRouteFailures = template;
        return builder;
    }

    /**
     * Only the first test installs the provider. Removing it after each test keeps the other tests
     * on the path without a keystore. Removing a provider that is not installed does nothing.
     */
    @After
    public void removeKeystore() {
        Security.removeProvider("AndroidKeyStore");
    }

    @Test
    public void keysetIsStoredEncryptedUnderTheMasterKeyThenReadBack() throws Exception {
        Security.addProvider(new AndroidKeyStoreProvider());
        KeyTemplate template = KeyTemplate.createFrom(PredefinedAeadParameters.AES128_GCM);
        KeysetHandle first = builder(template).build().getKeysetHandle();
        // Decrypting the raw stored bytes with the master key's Aead and empty associated data
        // shows that the stored form is the encrypted keyset and not the cleartext one.
        KeysetHandle stored = KeysetHandle.readWithAssociatedData(BinaryKeysetReader.withBytes(DnsUpstream.read(ctx, "keyset", "keys")),
                new KeystoreClient().getAead("android-keystore://master"), new byte[0]);
        assertEquals(first.getPrimary().getId(), stored.getPrimary().getId());
        // A third build also finds the stored keyset, so it returns the same primary id instead of
        // generating a new key.
        assertEquals(first.getPrimary().getId(), builder(template).build().getKeysetHandle().getPrimary().getId());
    }

    @Test
    public void keysetIsGeneratedOnceThenReadBackInCleartextWithoutKeystore() throws Exception {
        KeyTemplate template = KeyTemplate.createFrom(PredefinedAeadParameters.AES128_GCM);
        KeysetHandle first = builder(template).build().getKeysetHandle();
        // Sealing with the first handle and opening with the second shows that the key material
        // survives the store and reload, not only the key id.
        byte[] sealed = first.getPrimitive(RegistryConfiguration.get(), Aead.class).encrypt(new byte[] {1, 2}, null);
        KeysetHandle second = builder(template).build().getKeysetHandle();
        assertEquals(first.getPrimary().getId(), second.getPrimary().getId());
        assertArrayEquals(new byte[] {1, 2}, second.getPrimitive(RegistryConfiguration.get(), Aead.class).decrypt(sealed, null));
        // With no keystore provider installed, the stored bytes parse directly as a cleartext
        // keyset.
        KeysetHandle stored = DnsUpstream.readClearKeyset(DnsUpstream.read(ctx, "keyset", "keys")).getKeysetHandle();
        assertEquals(first.getPrimary().getId(), stored.getPrimary().getId());
    }

    @Test
    public void missingOrUnreadableKeysetFails() {
        // No stored entry and no template means build can neither read nor generate, so it throws
        // a GeneralSecurityException with exactly this message.
        assertEquals("cannot read or generate keyset",
                assertThrows(java.security.GeneralSecurityException.class, () -> builder(null).build()).getMessage());
        ctx.getSharedPreferences("keys", 0).edit().putString("keyset", "not hex").commit();
        // The value "not hex" fails while the stored text is being decoded, which surfaces as
        // CharConversionException.
        assertThrows(CharConversionException.class, () -> builder(null).build());
        // Neither the keystore nor a cleartext read works: the keystore's error is thrown.
        ctx.getSharedPreferences("keys", 0).edit().putString("keyset", "00ff").commit();
        assertThrows(KeyStoreException.class, () -> builder(null).build());
    }
}
