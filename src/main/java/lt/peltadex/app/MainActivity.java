package lt.peltadex.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, which builds the bridge.
        registerPlugin(SocialLoginPlugin.class);
        super.onCreate(savedInstanceState);

        // Draw edge-to-edge and inset the WebView by the system bar, display
        // cutout and keyboard insets using margins.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // The bridge and its WebView exist only after super.onCreate.
        WebView webView = getBridge().getWebView();
        ViewCompat.setOnApplyWindowInsetsListener(webView, (view, insets) -> {
            Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            // The keyboard covers the navigation bar, so the larger inset wins instead of the sum.
            // For example, bar 48 and keyboard 300 give a margin of 300.
            params.setMargins(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
            view.setLayoutParams(params);
            // Consume the insets: the margins above already account for them.
            return WindowInsetsCompat.CONSUMED;
        });

        // Expose the native downloads bridge to the page.
        FileBridge.install(this, webView);

        // Hand http(s) downloads over to an external app.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            // This matches both http and https; blob:, data: and other schemes are ignored.
            if (url.startsWith("http")) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception ignored) {
                    // No handler available; drop the request.
                }
            }
        });
    }
}
