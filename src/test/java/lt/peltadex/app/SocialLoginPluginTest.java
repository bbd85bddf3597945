package lt.peltadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsIntent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import webview.SystemWebView;

@RunWith(RobolectricTestRunner.class)
public class SocialLoginPluginTest {
    /**
     * 43 characters of letters, digits, '-' and '_'. Below, a 42-character copy and a copy with
     * '=' are both refused.
     */
    private static final String CHALLENGE = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJ0123-_7";
    /**
     * 40 letters and digits; a code such as "short" is refused.
     */
    private static final String CODE = "abcdefghijklmnopqrstuvwxyz0123456789ABCD";
    /**
     * The page a callback loads, with the result appended as app_code or social_error.
     */
    private static final String LOGIN = "https://portal.example/prisijungti?";

    private ActivityController<MainActivity> controller;
    private WebView webView;

    @Before
    public void start() throws Exception {
        SystemWebView.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = controller.get().getBridge().getWebView();
    }

    /** Asks the bridge's WebViewClient, as the WebView does when the page navigates. */
    @SuppressWarnings("deprecation")
    private boolean navigate(String url) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // True means the WebView does not load the URL itself. The String overload is deprecated,
        // hence the suppression.
        return client.shouldOverrideUrlLoading(webView, url);
    }

    private String callback(String uri, int flags) {
        // Delivers the intent to the running activity, then idles the main looper so queued work
        // runs. The result is the last loaded URL, which stays unchanged when the callback is
        // refused; callbackRules relies on that.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(flags));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void loginStartOpensInACustomTab() {
        String start = "https://portal.example/auth/google/redirect?app=" + CHALLENGE;
        assertTrue(navigate(start));
        Intent tab = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(start, tab.getDataString());
        // CustomTabsIntent always puts this extra, so its presence tells a Custom Tab from a plain
        // VIEW intent.
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }

    @Test
    public void otherPortalUrlsAreLoadedInTheWebView() {
        String path = "https://portal.example/auth/apple/redirect";
        // Each variant must be refused: an explicit port, user info, a fragment, the github
        // provider, no app parameter, a repeated app parameter, an extra parameter, a 42-character
        // challenge, or '=' in the challenge.
        for (String url : new String[] {
                "https://portal.example:443/auth/apple/redirect?app=" + CHALLENGE,
                "https://user@portal.example/auth/apple/redirect?app=" + CHALLENGE,
                path + "?app=" + CHALLENGE + "#x",
                "https://portal.example/auth/github/redirect?app=" + CHALLENGE,
                path, path + "?app=" + CHALLENGE + "&app=" + CHALLENGE, path + "?app=" + CHALLENGE + "&x=1",
                path + "?app=" + CHALLENGE.substring(1), path + "?app=" + CHALLENGE.replace('7', '=')}) {
            assertFalse(url, navigate(url));
        }
        // A refused URL starts no activity at all; it stays in the WebView.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void otherOriginsAreLeftToCapacitor() {
        // A plain http URL and another host are still overridden and open an activity, but without
        // the session extra. So they go out as ordinary VIEW intents, not through the plugin's
        // Custom Tab.
        assertTrue(navigate("http://portal.example/auth/google/redirect?app=" + CHALLENGE));
        assertFalse(shadowOf(controller.get()).getNextStartedActivity().hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertTrue(navigate("https://other.example/auth/google/redirect?app=" + CHALLENGE));
        assertFalse(shadowOf(controller.get()).getNextStartedActivity().hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }

    @Test
    public void callbackCodeLoadsTheLoginPage() {
        assertEquals(LOGIN + "app_code=" + CODE, callback("lt.peltadex.app://auth?code=" + CODE, 0));
    }

    @Test
    public void coldStartWithTheCallbackLoadsTheLoginPage() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("lt.peltadex.app://auth?error=access_denied"));
        // On a cold start the launch intent itself carries the callback, so the new activity loads
        // the login page instead of the portal start URL.
        webView = Robolectric.buildActivity(MainActivity.class, intent).setup().get().getBridge().getWebView();
        assertEquals(LOGIN + "social_error=access_denied", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void callbackRules() {
        // A valid code wins when an error is also present.
        assertEquals(LOGIN + "app_code=" + CODE, callback("lt.peltadex.app://auth?error=x&code=" + CODE, 0));
        String before = LOGIN + "social_error=late";
        // An invalid code falls back to the error. The resulting URL becomes the baseline that
        // every refused callback below must leave unchanged.
        assertEquals(before, callback("lt.peltadex.app://auth?code=short&error=late", 0));
        for (String uri : new String[] {
                "lt.peltadex.app://auth?error=Bad-Error", "lt.peltadex.app://auth",
                "other.app://auth?code=" + CODE, "lt.peltadex.app://login?code=" + CODE}) {
            assertEquals(uri, before, callback(uri, 0));
        }
        // A callback relaunched from recents is ignored even with a valid code, so the same intent
        // is not acted on again.
        assertEquals(before, callback("lt.peltadex.app://auth?code=" + CODE, Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
    }
}
