package org.fensarex.stubs;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the WebView's message-listener feature, which Robolectric's WebView lacks: keeps
 * each listener with its WebView, object name and allowed origins, so that the host can post the
 * page's messages to it.
 */
@Implements(WebViewCompat.class)
public final class ShadowWebViewCompat {
    private static final Map<String, Object[]> listeners = new HashMap<>();

    @Implementation
    public static void addWebMessageListener(WebView webView, String name, Set<String> origins,
                                             WebViewCompat.WebMessageListener listener) {
        listeners.put(System.identityHashCode(webView) + "/" + name, new Object[] {origins, listener});
    }

    /** Posts data as a page from origin would; false when no listener takes messages from there. */
    public static boolean post(WebView webView, String name, String origin, String data, JavaScriptReplyProxy reply) {
        Object[] entry = listeners.get(System.identityHashCode(webView) + "/" + name);
        if (entry == null || !((Set<?>) entry[0]).contains(origin)) return false;
        ((WebViewCompat.WebMessageListener) entry[1])
            .onPostMessage(webView, new WebMessageCompat(data), Uri.parse(origin), true, reply);
        return true;
    }
}
