/*
 * Stand-in for the device's system WebView, which Robolectric lacks. install() names a current
 * WebView package and puts a WebViewFactoryProvider in place that hands out the class loader
 * where the support-library glue (SupportLibReflectionUtil) is found and a ServiceWorkerController
 * that does nothing. post() stands in for the portal page's script posting to a named object.
 */
package webview;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;
import android.webkit.WebViewFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public final class SystemWebView {
    /** One addWebMessageListener call: its origin rules and the listener's handler. */
    private record Listener(List<String> origins, InvocationHandler handler) {}

    private static final Map<WebView, Map<String, Listener>> LISTENERS = new HashMap<>();

    private SystemWebView() {}

    public static void install() throws ClassNotFoundException {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(info);
        ServiceWorkerController controller = new ServiceWorkerController() {
            // Gives null here, while the platform's ServiceWorkerController returns a settings
            // object, so code that reads these settings gets null under this stub.
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
        Class<?> type = Class.forName("android.webkit.WebViewFactoryProvider");
        Object provider = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            (proxy, method, args) -> switch (method.getName()) {
                case "getWebViewClassLoader" -> SystemWebView.class.getClassLoader();
                case "getServiceWorkerController" -> controller;
                default -> null;
            });
        ReflectionHelpers.setStaticField(ShadowWebView.class, "webViewFactoryProvider", provider);
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", provider);
    }

    /** Called by the glue for each WebViewCompat.addWebMessageListener. */
    public static void addListener(WebView view, String name, String[] origins, InvocationHandler handler) {
        LISTENERS.computeIfAbsent(view, v -> new HashMap<>()).put(name, new Listener(Arrays.asList(origins), handler));
    }

    /**
     * Posts data to the object the page sees under name, as a page of the given origin would.
     * Like the WebView, it delivers nothing unless the origin is one of the listener's rules.
     * Returns the list that the listener's replies are added to, as they come.
     */
    public static List<String> post(WebView view, String name, String origin, boolean isMainFrame, String data) {
        List<String> replies = Collections.synchronizedList(new ArrayList<>());
        Listener listener = LISTENERS.getOrDefault(view, Map.of()).get(name);
        if (listener == null || !listener.origins().contains(origin)) return replies;
        InvocationHandler message = (proxy, method, args) -> switch (method.getName()) {
            case "getData" -> data;
            case "getPorts" -> new InvocationHandler[0];
            default -> new String[0];
        };
        Object[] peer = new Object[1];
        InvocationHandler reply = (proxy, method, args) -> {
            if (method.getName().equals("postMessage")) replies.add((String) args[0]);
            else if (method.getName().equals("getOrCreatePeer") && peer[0] == null) {
                peer[0] = ((Callable<?>) args[0]).call();
            }
            return peer[0];
        };
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface.class, listener.handler())
            .onPostMessage(view, message, Uri.parse(origin), isMainFrame, reply);
        return replies;
    }
}
