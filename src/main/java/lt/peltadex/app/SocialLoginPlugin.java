/*
 * Intercepts WebView loads of social-login start URLs on the server's own host and opens them in a
 * Custom Tab. It then turns the app-scheme auth callback into a load of the server's login page,
 * carrying either a code or an error. Both directions match their URLs against strict patterns
 * before acting.
 */
package lt.peltadex.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.regex.Pattern;

/**
 * Opens server-built social-login starts in a Custom Tab instead of the WebView,
 * and forwards the app's auth callback to the login page of the server origin.
 */
@CapacitorPlugin(name = "CounterSocialLogin")
public class SocialLoginPlugin extends Plugin {
    /**
     * Exactly 43 letters, digits, underscores or hyphens, matched against the single app query
     * value.
     */
    private static final Pattern CHALLENGE = Pattern.compile("^[A-Za-z0-9_-]{43}$");
    private static final Pattern CODE = Pattern.compile("^[A-Za-z0-9]{40}$");
    private static final Pattern ERROR = Pattern.compile("^[a-z_]{1,32}$");

    private Uri origin() {
        String serverUrl = getBridge().getServerUrl();
        return serverUrl == null ? null : Uri.parse(serverUrl);
    }

    @Override
    public Boolean shouldOverrideLoad(Uri uri) {
        // null leaves other URLs to the default load handling. true blocks the WebView load even
        // when no browser can show the Custom Tab.
        if (!isSocialStart(uri)) return null;
        try {
            new CustomTabsIntent.Builder().setShowTitle(true).build()
                .launchUrl(getActivity(), uri);
        } catch (ActivityNotFoundException ignored) {
            // No WebView fallback: the load stays blocked.
        }
        return true;
    }

    private boolean isSocialStart(Uri uri) {
        Uri base = origin();
        // Both URLs must be https on the same host, with no explicit port, user info or fragment.
        if (base == null || !"https".equals(uri.getScheme()) || !"https".equals(base.getScheme())
            || base.getHost() == null || !base.getHost().equals(uri.getHost())
            || uri.getPort() != -1 || uri.getEncodedUserInfo() != null || uri.getEncodedFragment() != null) return false;
        String path = uri.getEncodedPath();
        // Accepted: /auth/ plus one of the four listed provider names plus /redirect, with app set
        // to 43 allowed characters. Any second query parameter, or a repeated app, rejects the
        // URL.
        return path != null && REDIRECT_PATH.matcher(path).matches()
            && uri.getQueryParameterNames().size() == 1
            && uri.getQueryParameters("app").size() == 1
            && CHALLENGE.matcher(uri.getQueryParameters("app").get(0)).matches();
    }

    private static final String SCHEME = "lt.peltadex.app";
    private static final Pattern REDIRECT_PATH = Pattern.compile("^/auth/(google|microsoft|facebook|apple)/redirect$");

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        // A relaunch from recent apps carries the old callback URI, so it is ignored instead of
        // being replayed.
        if (intent == null || (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return;
        Uri data = intent.getData();
        Uri base = origin();
        if (data == null || base == null || !SCHEME.equals(data.getScheme()) || !"auth".equals(data.getHost())) return;

        String query;
        String code = data.getQueryParameter("code");
        String error = data.getQueryParameter("error");
        // A valid code wins over any error. An invalid code with a valid error still forwards the
        // error, and if neither matches, nothing is loaded.
        if (code != null && CODE.matcher(code).matches()) query = "app_code=" + code;
        else if (error != null && ERROR.matcher(error).matches()) query = "social_error=" + error;
        else return;

        // Only the scheme and host of the server URL are kept, so any port or path in it is
        // dropped.
        String sameOrigin = base.getScheme() + "://" + base.getHost()
            + "/prisijungti?" + query;
        // loadUrl is run on the main thread, which WebView requires.
        getBridge().executeOnMainThread(() -> getBridge().getWebView().loadUrl(sameOrigin));
    }
}
