/*
 * A WebView tagged with a runtime id. The load and script methods may be called from any thread
 * because they only post work to the view's message queue, and each script result is handed back
 * through RustEvalCallback under its callbackId.
 */
package org.fensarex.mobile;

import android.content.Context;
import android.webkit.WebView;

/** The WebView the Tauri runtime drives; its load and eval calls run on the main thread. */
public final class RustWebView extends WebView {
    public final String id;

    public RustWebView(Context context, String id) {
        super(context);
        this.id = id;
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
    }

    public String getWebViewId() {
        return id;
    }

    public void loadUrlMainThread(String url) {
        post(new RustWebViewLoadRunnable(this, url, 0));
    }

    public void loadHTMLMainThread(String html) {
        post(new RustWebViewLoadRunnable(this, html, 1));
    }

    public void evalScript(int callbackId, String script) {
        // When the view is not attached yet, post holds the runnable until it is.
        post(() -> evaluateJavascript(script, new RustEvalCallback(this, callbackId)));
    }
}
