/*
 * Drives NativeShareHandler.share with argument maps shaped like share channel calls and inspects
 * the intents Robolectric records. setUp wires a ShareChannelState whose event sink appends to
 * events. It also wraps the application so grantUriPermission calls land in grants. Without an
 * activity the handler starts a chooser from the context; with lock set it starts the chooser for
 * result from that activity. File shares copy their sources into the cache share_plus directory
 * and expose them as content URIs under AUTHORITY.
 */
package app.proxy2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import shareplus.ShareChannelState;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Provider authority from which every expected content URI is built.
     */
    private static final String AUTHORITY = "io.github.evokelektrique.tunnelforge.flutter.share_provider";
    private Application app;
    private final List<Object> events = new ArrayList<>();
    private final List<String> grants = new ArrayList<>();
    private ShareChannelState state;
    private NativeShareHandler handler;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        state = new ShareChannelState();
        // Reset for each test because share can clear the sink and read the consumed flag.
        state.eventSink = events::add;
        state.callbackConsumed.set(false);
        Context context = new ContextWrapper(app) {
            @Override
            public void grantUriPermission(String toPackage, Uri uri, int modeFlags) {
                grants.add(toPackage + " " + uri + " " + modeFlags);
            }
        };
        handler = new NativeShareHandler(context, state);
    }

    /**
     * Each file's contents are its own name, which is enough to check that copying happened.
     */
    private String file(String name) throws IOException {
        File f = new File(app.getFilesDir(), name);
        Files.write(f.toPath(), name.getBytes());
        return f.getPath();
    }

    private Intent shareFiles(List<String> paths, List<String> mimeTypes) throws IOException {
        Map<String, Object> args = new HashMap<>();
        args.put("paths", paths);
        args.put("mimeTypes", mimeTypes);
        handler.share(args);
        // The chooser carries the real share intent in EXTRA_INTENT; only that inner intent is
        // returned.
        return shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void sharesTextThroughChooserAndReportsUnavailable() throws IOException {
        Map<String, Object> args = new HashMap<>();
        args.put("text", "hello");
        // When both text and uri are given, EXTRA_TEXT carries the uri. A blank subject is dropped
        // rather than sent as a space.
        args.put("uri", "https://localhost/x");
        args.put("subject", " ");
        args.put("title", "Pick");
        handler.share(args);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Started from a non-activity context, the chooser needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("Pick", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, inner.getAction());
        assertEquals("text/plain", inner.getType());
        assertEquals("https://localhost/x", inner.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(inner.hasExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Pick", inner.getStringExtra(Intent.EXTRA_TITLE));
        // With no activity to receive a result, the handler sends the unavailable event and then
        // clears the sink, so the event fires once.
        assertEquals(Arrays.asList("dev.fluttercommunity.plus/share/unavailable"), events);
        assertNull(state.eventSink);
    }

    @Test
    public void sharesFilesAsContentUrisAndGrantsChooserTargets() throws IOException {
        ComponentName target = new ComponentName("org.example.target", "org.example.target.Pick");
        // Registering an activity that answers ACTION_CHOOSER gives the handler a package to grant
        // URI access to.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(target);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(target, filter);

        Intent inner = shareFiles(Arrays.asList(file("a b.txt"), file("c.png")), Arrays.asList("image/jpeg", "image/png"));
        assertEquals(Intent.ACTION_SEND_MULTIPLE, inner.getAction());
        assertEquals("image/*", inner.getType());
        assertTrue((inner.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ArrayList<Uri> uris = inner.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        // The space in a b.txt is percent-encoded in the URI, while the cached copy keeps the raw
        // name.
        Uri first = Uri.parse("content://" + AUTHORITY + "/cache/share_plus/a%20b.txt");
        assertEquals(Arrays.asList(first, Uri.parse("content://" + AUTHORITY + "/cache/share_plus/c.png")), uris);
        assertTrue(new File(app.getCacheDir(), "share_plus/a b.txt").isFile());
        // Each URI is granted to the target with mode 3, the read flag (1) combined with the write
        // flag (2).
        assertEquals(Arrays.asList("org.example.target " + first + " 3", "org.example.target " + uris.get(1) + " 3"), grants);

        // A single path gives ACTION_SEND with one EXTRA_STREAM and takes the first mime type; the
        // second one is not used.
        inner = shareFiles(Arrays.asList(file("d.txt")), Arrays.asList("text/plain", "image/png"));
        assertEquals(Intent.ACTION_SEND, inner.getAction());
        assertEquals("text/plain", inner.getType());
        assertEquals(Uri.parse("content://" + AUTHORITY + "/cache/share_plus/d.txt"), inner.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertFalse("the previous share's copies are wiped", new File(app.getCacheDir(), "share_plus/a b.txt").exists());
    }

    @Test
    public void mixedMimeGroupsFallBackToAnyType() throws IOException {
        assertEquals("image", NativeShareHandler.mimeTypeGroup("image/png"));
        // A type with no slash falls into the * group.
        assertEquals("*", NativeShareHandler.mimeTypeGroup("plain"));
        Intent inner = shareFiles(Arrays.asList(file("e.png"), file("f.txt"), file("g.png")), Arrays.asList("image/png", "text/plain", "image/png"));
        assertEquals("*/*", inner.getType());
    }

    @Test
    public void sharesFromActivityForResult() throws IOException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Setting lock to an activity makes share start the chooser for result from it. The
        // chooser has no NEW_TASK flag, no event is sent and callbackConsumed stays false.
        handler.lock = activity;
        Map<String, Object> args = new HashMap<>();
        args.put("text", "hello");
        handler.share(args);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(22643, started.requestCode);
        assertEquals(0, started.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertTrue(events.isEmpty());
        assertFalse(state.callbackConsumed.get());
    }

    @Test
    public void refusesCacheFilesMissingFilesAndEmptyLists() throws IOException {
        File cached = new File(app.getCacheDir(), "share_plus/h.txt");
        // A path already inside the cache share_plus directory is rejected with an IOException.
        IOException inCache = assertThrows(IOException.class, () -> shareFiles(Arrays.asList(cached.getPath()), null));
        assertTrue(inCache.getMessage().startsWith("Shared file can not be located in"));
        String missing = new File(app.getFilesDir(), "missing.txt").getPath();
        // A missing source throws Kotlin's NoSuchFileException, and an empty list fails with its
        // own message. None of the three cases starts an activity.
        assertThrows(kotlin.io.NoSuchFileException.class, () -> shareFiles(Arrays.asList(missing), null));
        IOException empty = assertThrows(IOException.class, () -> shareFiles(Arrays.asList(), null));
        assertEquals("Error sharing files: No files found", empty.getMessage());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
