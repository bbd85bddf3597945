/*
 * Stand-in for the system WebView's support-library glue, which androidx.webkit loads by this
 * name from the WebView's class loader. It reports WEB_MESSAGE_LISTENER alone and hands each
 * addWebMessageListener, with its WebView, name and origin rules, to SystemWebView.
 */
package org.chromium.support_lib_glue;

import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;

import webview.SystemWebView;

public final class SupportLibReflectionUtil {
    private SupportLibReflectionUtil() {}

    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> switch (method.getName()) {
            case "getSupportedFeatures" -> new String[] {"WEB_MESSAGE_LISTENER"};
            case "createWebView" -> webView((WebView) args[0]);
            default -> null;
        };
    }

    private static InvocationHandler webView(WebView view) {
        return (proxy, method, args) -> {
            if (method.getName().equals("addWebMessageListener")) {
                SystemWebView.addListener(view, (String) args[0], (String[]) args[1], (InvocationHandler) args[2]);
            }
            return null;
        };
    }
}
