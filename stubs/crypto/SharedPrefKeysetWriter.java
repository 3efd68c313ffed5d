// Stand-in for Tink's SharedPrefKeysetWriter as the merged keyset builder copies it (Tink's
// editor field is private): writes through the real writer, and exposes an editor of the same
// preferences (a null file name selects the default preferences).
package crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.crypto.tink.KeysetWriter;
import com.google.crypto.tink.proto.EncryptedKeyset;
import com.google.crypto.tink.proto.Keyset;

import java.io.IOException;

public final class SharedPrefKeysetWriter implements KeysetWriter {
    public final SharedPreferences.Editor editor;
    private final com.google.crypto.tink.integration.android.SharedPrefKeysetWriter writer;

    public SharedPrefKeysetWriter(Context context, String keysetName, String prefFileName) {
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = prefFileName == null
                ? PreferenceManager.getDefaultSharedPreferences(appContext)
                : appContext.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
        this.editor = prefs.edit();
        this.writer = new com.google.crypto.tink.integration.android.SharedPrefKeysetWriter(context, keysetName, prefFileName);
    }

    @Override
    public void write(Keyset keyset) throws IOException {
        writer.write(keyset);
    }

    @Override
    public void write(EncryptedKeyset keyset) throws IOException {
        writer.write(keyset);
    }
}
