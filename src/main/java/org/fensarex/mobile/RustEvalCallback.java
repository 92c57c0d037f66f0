/*
 * Hands a script result back to native code through Rust.onEval, with the WebView's id and the
 * callback id so it can be matched to its evaluation.
 */
package org.fensarex.mobile;

import android.webkit.ValueCallback;

public final class RustEvalCallback implements ValueCallback {
    public final RustWebView webView;
    public final int callbackId;

    public RustEvalCallback(RustWebView webView, int callbackId) {
        this.webView = webView;
        this.callbackId = callbackId;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        Rust.onEval(webView.id, callbackId, (String) obj);
    }
}
