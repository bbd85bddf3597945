/*
 * Receives save requests from the page as web messages. On Android 10 and later it writes the
 * decoded bytes into the shared Downloads collection; on older versions it writes them into the
 * app's own external downloads folder. Every message is handled on one background thread: begin
 * opens an output and returns an id, append decodes a base64 chunk and writes it under that id,
 * and finish closes the output, publishes the file and opens it in a viewer. Open downloads live
 * in a map keyed by id, and each access to it runs on that thread. An entry is deleted when a
 * chunk fails or passes the size cap, or when a lifecycle-owning activity is destroyed.
 */
package lt.peltadex.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Native downloads bridge exposed to the WebView page.
 *
 * <p>The page sends "begin", "append" (base64 chunks) and "finish" requests; each
 * request is handled on a single background thread and answered with a JSON reply
 * carrying the request's sequence number.</p>
 */
public class FileBridge implements WebViewCompat.WebMessageListener {

    /**
     * The page must use this exact object name to send requests.
     */
    public static final String NAME = "CounterFiles";

    /** File extensions accepted for saving. */
    private static final Set<String> EXTENSIONS = Set.of(
        "pdf", "xml", "ffdata", "xlsx", "xls", "csv", "txt", "json",
        "zip", "jpg", "jpeg", "png", "webp", "heic", "heif",
        "docx", "doc", "odt", "ods"
    );

    /**
     * Cap on decoded bytes per download: 200 × 1024 × 1024 = 209,715,200.
     */
    private static final long MAX_BYTES = 200L * 1024 * 1024;
    /**
     * begin refuses a new download while this many are still open.
     */
    private static final int MAX_PENDING = 3;

        /**
         * One open download. uri is set for MediaStore entries on Android 10 and later, and file
         * is set on older versions; exactly one of the two is non-null. size is the running count
         * of decoded bytes.
         */
        private static final class Pending {
                final String name, mime;
                final Uri uri;
                final File file;
                final OutputStream out;
                long size;

                Pending(String name, String mime, Uri uri, File file, OutputStream out) {
                        this.name = name;
                        this.mime = mime;
                        this.uri = uri;
                        this.file = file;
                        this.out = out;
                }
        }

    private final Activity activity;
    /**
     * Open downloads by random id. A plain HashMap works because every read and write runs on io,
     * so any new access must also go through io.
     */
    private final Map<String, Pending> pending = new HashMap<>();
        /**
         * One worker thread runs requests in arrival order, so append chunks are written in the
         * order the page sent them.
         */
        private final ExecutorService io = Executors.newSingleThreadExecutor();

    private FileBridge(Activity activity) {
        this.activity = activity;
    }

    /**
     * Install the bridge on the given WebView.  Only messages from the allowed
     * origins are accepted.
     */
    public static void install(Activity activity, WebView webView) {
        // Without web message listener support, no listener is registered and the page gets no
        // object under NAME.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            return;
        }
        // Debuggable builds also accept the staging origin; other builds only
        // accept the production origin.
        Set<String> origins;
        boolean debug = (activity.getApplicationInfo().flags
            & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (debug) {
            origins = Set.of("https://portal.example", "https://staging.portal.example");
        } else {
            origins = Set.of("https://portal.example");
        }
        FileBridge bridge = new FileBridge(activity);
                WebViewCompat.addWebMessageListener(
                webView,
                NAME,
                origins,
                bridge);
        // When the activity is destroyed, open downloads are discarded on the io thread, which then ends.
        if (activity instanceof LifecycleOwner owner) {
            owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
                if (event != Lifecycle.Event.ON_DESTROY) return;
                // The key set is copied because discard removes entries during the loop. Tasks
                // already queued on io still run before shutdown lets the thread end.
                bridge.io.execute(() -> new ArrayList<>(bridge.pending.keySet()).forEach(bridge::discard));
                bridge.io.shutdown();
            });
        }
    }

    @Override
        public void onPostMessage(WebView view, WebMessageCompat message, Uri sourceURI,
                    boolean isMainFrame, JavaScriptReplyProxy reply) {
        String data = message.getData();
        // Messages from subframes and messages without string data get no reply at all.
        if (!isMainFrame || data == null) return;
        io.execute(() -> {
            JSONObject response = new JSONObject();
            try {
                JSONObject request = new JSONObject(data);
                // seq is echoed so the page can match replies to requests, and a missing seq
                // becomes 0. If the text is not JSON, the reply is just {} with neither seq nor
                // ok.
                response.put("seq", request.optInt("seq"));
                switch (request.optString("op")) {
                    case "begin" -> {
                        // A null id means the name or the open-download limit was refused; the
                        // reply then has ok false and no id.
                        String id = begin(request.optString("name"));
                        response.put("ok", id != null);
                        if (id != null) response.put("id", id);
                    }
                    case "append" -> response.put("ok", append(
                            request.optString("id"), request.optString("data")));
                    case "finish" -> response.put("ok", finish(
                            request.optString("id"), request.optString("message")));
                    default -> response.put("ok", false);
                }
            } catch (Exception e) {
                // Malformed request: reply with whatever was filled in so far.
            }
            String responseString = response.toString();
            activity.runOnUiThread(() -> reply.postMessage(responseString));
        });
    }

    private String begin(String requestedName) {
        // With three downloads open, a fourth begin returns null.
        if (pending.size() >= MAX_PENDING) return null;
        // A blank or missing name falls back to the fixed default. Otherwise, separators, reserved
        // characters and control characters become underscores, e.g. a/b:c.PDF becomes a_b_c.PDF.
        String name = requestedName == null || requestedName.trim().isEmpty()
            ? "failas" : requestedName.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        int dot = name.lastIndexOf('.');
        // Only the text after the last dot counts, lowercased. a_b_c.PDF gives pdf and is
        // accepted, report.tar.gz gives gz and is refused, and a name without a dot gives an empty
        // extension, which is refused.
        String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        if (!EXTENSIONS.contains(extension)) return null;
        // This MIME type is also the one the viewer intent uses in finish.
        String guessed = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        String mime = guessed != null ? guessed : "application/octet-stream";
        try {
            String id = UUID.randomUUID().toString();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, name);
                values.put(MediaStore.Downloads.MIME_TYPE, mime);
                // IS_PENDING 1 keeps the entry hidden from other apps until finish clears it.
                values.put(MediaStore.Downloads.IS_PENDING, 1);
                Uri uri = activity.getContentResolver().insert(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                // If insert returns null, the request fails and nothing is recorded.
                if (uri == null) return null;
                                pending.put(id, new Pending(name, mime, uri, null,
                                        activity.getContentResolver().openOutputStream(uri)));
                            } else {
                                File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                                File file = new File(dir, name);
                                                pending.put(id, new Pending(name, mime, null, file, new FileOutputStream(file)));
            }
            return id;
        } catch (Exception e) {
            // Any failure while opening the entry or the stream reports as a null id.
            return null;
        }
    }

    private boolean append(String id, String base64) {
        // An unknown or already finished id fails without side effects.
        Pending pending = this.pending.get(id);
        if (pending == null) return false;
        try {
            // Every 4 base64 characters yield 3 bytes, so a 1,000-character unpadded chunk adds
            // 750 to size.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            // size is increased before writing, so the chunk that crosses MAX_BYTES is never
            // written and the whole download is deleted.
            pending.size += bytes.length;
            if (pending.size > MAX_BYTES) {
                discard(id);
                return false;
            }
            pending.out.write(bytes);
            return true;
        } catch (Exception e) {
            // Bad base64 or a write error deletes the partial download, so later appends and
            // finish for this id return false.
            discard(id);
            return false;
        }
    }

    private boolean finish(String id, String message) {
        // The entry is removed before anything else, so a second finish for the same id returns
        // false.
        Pending pending = this.pending.remove(id);
        if (pending == null) return false;
        try {
            pending.out.close();
            Uri viewUri;
            if (pending.uri != null) {
                                ContentValues values = new ContentValues();
                // Clearing IS_PENDING makes the saved file visible to other apps.
                values.put(MediaStore.Downloads.IS_PENDING, 0);
                                activity.getContentResolver().update(pending.uri, values, null, null);
                                viewUri = pending.uri;
                            } else {
                                // The authority is the package name plus .fileprovider.
                                // getUriForFile throws if no provider with that authority covers
                                // the file, and finish then returns false.
                                viewUri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider", pending.file);
            }
            // A blank message shows the file name. A 250-character message shows only its first
            // 200 characters.
            String text = message == null || message.trim().isEmpty()
                    ? pending.name : message.substring(0, Math.min(message.length(), 200));
                        Uri resolved = viewUri;
            activity.runOnUiThread(() -> {
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
                // The read grant lets the viewer open the content URI, and NEW_TASK starts the
                // viewer in its own task.
                Intent open = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(resolved, pending.mime)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try { activity.startActivity(open); } catch (ActivityNotFoundException ignored) {/* no viewer installed */}
            });
            // true only means the file was saved; whether a viewer opened is not reported.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void discard(String id) {
        // An id that is already gone does nothing.
        Pending pending = this.pending.remove(id);
        if (pending == null) return;
        // Close failures are ignored so that the delete below still runs.
        try { pending.out.close(); } catch (Exception ignored) {/* best effort */}
        ContentResolver resolver = activity.getContentResolver();
        // Deletes the MediaStore row on Android 10 and later, or the partial file otherwise; the
        // result of the delete is not checked.
        if (pending.uri != null) {
                        resolver.delete(pending.uri, null, null);
                    } else if (pending.file != null) {
                        pending.file.delete();
                    }
    }
}
