package org.fensarex.mobile;

import android.webkit.ValueCallback;

/**
 * Sends an evaluation result to native code, keyed by WebView id and callback id, so parallel
 * evaluations stay apart.
 */
public final class RustEvalCallback implements ValueCallback {
    public final RustWebView this$0;
    public final int $callbackId;

    public RustEvalCallback(RustWebView rustWebView, int i) {
        this.this$0 = rustWebView;
        this.$callbackId = i;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object obj) {
        String str = (String) obj;
        Rust.onEval(this$0.id, $callbackId, str);
    }
}
