/*
 * Checks how MainActivity sets up its WebView on the stub system WebView. The tests cover the
 * start URL, the registered social-login plugin, window insets turned into margins, and which
 * downloads the WebView's DownloadListener hands to another app. Each test starts a fresh activity
 * after install().
 */
package lt.peltadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsCompat.Type;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import webview.SystemWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebView webView;

    @Before
    public void start() throws Exception {
        SystemWebView.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    @Test
    public void startLoadsThePortalWithTheLoginPlugin() {
        String url = shadowOf(webView).getLastLoadedUrl();
        System.out.println("MainActivity started; the WebView loaded " + url);
        assertEquals("https://portal.example", url);
        // The plugin must be registered on the bridge under exactly this name.
        assertNotNull(activity.getBridge().getPlugin("CounterSocialLogin"));
    }

    /**
     * Builds insets with system bars at top 24 and bottom 48, a cutout at left 30 and right 10,
     * and a keyboard of the given height at the bottom. It requires the WebView's inset listener
     * to consume them and returns the WebView's layout params, where the listener puts its
     * margins.
     */
    private ViewGroup.MarginLayoutParams applyInsets(int keyboard) {
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
            .setInsets(Type.systemBars(), Insets.of(0, 24, 0, 48))
            .setInsets(Type.displayCutout(), Insets.of(30, 0, 10, 0))
            .setInsets(Type.ime(), Insets.of(0, 0, 0, keyboard))
            .build();
        assertTrue(ViewCompat.dispatchApplyWindowInsets(webView, insets).isConsumed());
        return (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
    }

    @Test
    public void webViewIsInsetBySystemBarsCutoutAndKeyboard() {
        ViewGroup.MarginLayoutParams params = applyInsets(300);
        assertEquals(30, params.leftMargin);
        assertEquals(24, params.topMargin);
        assertEquals(10, params.rightMargin);
        // Each side takes the larger inset rather than the sum. The bottom is 300 with the
        // keyboard up, not 300 plus 48, and falls back to the bars' 48 when the keyboard height is
        // 0.
        assertEquals(300, params.bottomMargin);
        assertEquals(48, applyInsets(0).bottomMargin);
    }

    @Test
    public void httpDownloadsAreHandedToAnotherApp() {
        DownloadListener listener = shadowOf(webView).getDownloadListener();
        // An https download is handed off as a VIEW intent carrying the same URL. User agent and
        // content disposition are empty here.
        listener.onDownloadStart("https://portal.example/a.pdf", "", "", "application/pdf", 3);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://portal.example/a.pdf", view.getDataString());
    }

    @Test
    public void blobAndDataDownloadsAreIgnored() {
        DownloadListener listener = shadowOf(webView).getDownloadListener();
        listener.onDownloadStart("blob:https://portal.example/1", "", "", "application/pdf", 3);
        listener.onDownloadStart("data:text/plain,hi", "", "", "text/plain", 2);
        // Neither a blob: nor a data: URL starts any activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
