/*
 * Tests the file bridge that lets the portal page save downloads, by posting JSON requests to it
 * through the stub system WebView. Each test builds a fresh MainActivity, posts as the portal
 * origin under FileBridge.NAME, and parses the bridge's JSON reply. A save runs as begin, then any
 * number of appends, then finish. Begin inserts a pending Downloads row and returns an id. Append
 * writes base64-decoded bytes into that row. Finish publishes the row, shows a toast and opens the
 * file. The shadow content resolver records every insert, update and delete, so the assertions can
 * read back what the bridge did.
 */
package lt.peltadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import webview.SystemWebView;

@RunWith(RobolectricTestRunner.class)
public class FileBridgeTest {
    private static final String PORTAL = "https://portal.example";
    /**
     * The Uri that the tests expect for the first row the bridge inserts; later assertions compare
     * the published, deleted and opened Uris with it.
     */
    private static final Uri FIRST = Uri.parse("content://media/external/downloads/1");

    private MainActivity activity;
    private WebView webView;
    private ShadowContentResolver resolver;
    /**
     * Collects every byte written to FIRST. Only FIRST is registered, so writes to any later entry
     * never reach this buffer.
     */
    private final ByteArrayOutputStream stored = new ByteArrayOutputStream();

    @Before
    public void start() throws Exception {
        // Must run before the activity is built, so the WebView the bridge creates finds the stub
        // factory and the message-listener glue.
        SystemWebView.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The listener is keyed by this exact WebView instance, so every post below must target
        // it.
        webView = activity.getBridge().getWebView();
        resolver = shadowOf(activity.getContentResolver());
        // Registered before any begin, so the first entry's output stream lands in stored.
        resolver.registerOutputStream(FIRST, stored);
    }

    /** Waits until the bridge has replied to the posted message, as the page's script would. */
    private static List<String> await(List<String> replies) throws InterruptedException {
        // Polls for at most 500 rounds of 10 ms, about five seconds, idling the main looper each
        // round so work queued there can run. If nothing arrives, the list is returned empty and
        // callers that read get(0) fail.
        for (int i = 0; i < 500 && replies.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return replies;
    }

    private JSONObject send(String request) throws Exception {
        // Always posts as the main frame from PORTAL. The first reply must be JSON, or the
        // JSONObject constructor throws.
        return new JSONObject(await(SystemWebView.post(webView, FileBridge.NAME, PORTAL, true, request)).get(0));
    }

    private String begin(String name) throws Exception {
        // Yields null when the reply has no id; the tests use that null to detect a rejected
        // begin.
        return send(new JSONObject().put("op", "begin").put("name", name).toString()).optString("id", null);
    }

    private boolean op(String op, String id, String key, String value) throws Exception {
        // getBoolean throws if the reply lacks ok, so every reply to a well-formed request must
        // carry it.
        return send(new JSONObject().put("op", op).put("id", id).put(key, value).toString()).getBoolean("ok");
    }

    @Test
    public void pageSavesADownloadThatIsPublishedAndOpened() throws Exception {
        // The seq the page sends is echoed back unchanged in each reply (1, then 2, then 3 below).
        JSONObject begun = send("{\"seq\":1,\"op\":\"begin\",\"name\":\"Report.PDF\"}");
        assertEquals(1, begun.getInt("seq"));
        assertTrue(begun.getBoolean("ok"));
        String id = begun.getString("id");
        JSONObject appended = send("{\"seq\":2,\"op\":\"append\",\"id\":\"" + id + "\",\"data\":\"SGVsbG8s\"}");
        assertEquals(2, appended.getInt("seq"));
        assertTrue(appended.getBoolean("ok"));
        // A request without seq is still answered with ok. The two chunks, appended in order, must
        // add up to the "Hello, world" asserted below.
        assertTrue(op("append", id, "data", "IHdvcmxk"));
        JSONObject finished = send("{\"seq\":3,\"op\":\"finish\",\"id\":\"" + id + "\",\"message\":\"Saved\"}");
        assertEquals(3, finished.getInt("seq"));
        assertTrue(finished.getBoolean("ok"));

        ContentValues inserted = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("Report.PDF", inserted.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        // The row starts pending, so other apps do not see a partly written file; the update
        // checked below sets IS_PENDING back to 0.
        assertEquals(1, (int) inserted.getAsInteger(MediaStore.Downloads.IS_PENDING));
        assertEquals("Hello, world", stored.toString());
        ShadowContentResolver.UpdateStatement published = resolver.getUpdateStatements().get(0);
        assertEquals(FIRST, published.getUri());
        assertEquals(0, (int) published.getContentValues().getAsInteger(MediaStore.Downloads.IS_PENDING));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(FIRST, open.getData());
        // The test does not fix the MIME type. It only requires that the viewer is opened with the
        // same type the bridge stored in the row.
        assertEquals(inserted.getAsString(MediaStore.Downloads.MIME_TYPE), open.getType());
    }

    @Test
    public void beginSanitisesNamesAndAcceptsListedExtensionsOnly() throws Exception {
        // Slash and colon are each replaced by an underscore, so "a/b:c.pdf" is stored as
        // "a_b_c.pdf".
        assertNotNull(begin("a/b:c.pdf"));
        assertEquals("a_b_c.pdf", resolver.getInsertStatements().get(0).getContentValues()
            .getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals(null, begin("x.tar.gz"));
        assertEquals(null, begin(" "));
        // Only the accepted name produced a row, so rejected names never reach the content
        // resolver.
        assertEquals(1, resolver.getInsertStatements().size());
    }

    @Test
    public void atMostThreeDownloadsAreOpen() throws Exception {
        // Three entries may be open at once and a fourth begin is refused. Finishing one frees a
        // slot; an empty message is accepted.
        String first = begin("1.txt");
        assertNotNull(begin("2.txt"));
        assertNotNull(begin("3.txt"));
        assertEquals(null, begin("4.txt"));
        assertTrue(op("finish", first, "message", ""));
        assertNotNull(begin("4.txt"));
    }

    @Test
    public void undecodableDataDiscardsAndDeletesTheEntry() throws Exception {
        String id = begin("data.csv");
        // Bad base64 makes append fail and deletes the entry's row, which was FIRST. After that
        // the id is unknown, so append and finish both fail.
        assertFalse(op("append", id, "data", "not base64!"));
        assertEquals(FIRST, resolver.getDeleteStatements().get(0).getUri());
        assertFalse(op("append", id, "data", "SGVsbG8="));
        assertFalse(op("finish", id, "message", ""));
    }

    @Test
    public void finishSucceedsOncePerIdAndToastsTheNameWithoutMessage() throws Exception {
        String id = begin("notes.txt");
        // A blank message counts as none, so the toast shows the file name instead.
        assertTrue(op("finish", id, "message", " "));
        assertEquals("notes.txt", ShadowToast.getTextOfLatestToast());
        // A second finish for the same id fails, as do an unknown id and an unknown op. Non-JSON
        // data gets a bare "{}" reply with neither seq nor ok.
        assertFalse(op("finish", id, "message", ""));
        assertFalse(op("append", "unknown", "data", "SGVsbG8="));
        assertFalse(send("{\"seq\":9,\"op\":\"rename\"}").getBoolean("ok"));
        assertEquals("{}", await(SystemWebView.post(webView, FileBridge.NAME, PORTAL, true, "not json")).get(0));
    }

    @Test
    public void subframesMessagesWithoutDataAndOtherOriginsGetNoReply() throws Exception {
        String request = "{\"seq\":1,\"op\":\"rename\"}";
        List<String> subframe = SystemWebView.post(webView, FileBridge.NAME, PORTAL, false, request);
        List<String> empty = SystemWebView.post(webView, FileBridge.NAME, PORTAL, true, null);
        // A subdomain of the portal is a different origin, so this post, like the subframe post
        // and the post with no data, must get no reply.
        List<String> staging = SystemWebView.post(webView, FileBridge.NAME, "https://staging.portal.example", true, request);
        // Requests are answered in order, so once a later one is answered the earlier ones had their turn.
        send(request);
        assertTrue(subframe.isEmpty() && empty.isEmpty() && staging.isEmpty());
    }

    @Test
    public void fileProviderCoversTheFolderUsedBeforeQ() {
        // FileProvider.getUriForFile throws IllegalArgumentException when no configured path
        // covers the file, so a result here proves the app's external Downloads folder is shared
        // under the package name plus ".fileprovider".
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "a.pdf");
        assertNotNull(FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file));
    }
}
