package org.fensarex.mobile;

/**
 * Kind 0 loads the content as a URL. Any other kind loads it as inline HTML.
 */
public final class RustWebViewLoadRunnable implements Runnable {
    public final int kind;
    public final RustWebView this$0;
    public final String $content;

    public RustWebViewLoadRunnable(RustWebView rustWebView, String str, int i) {
        this.kind = i;
        this.this$0 = rustWebView;
        this.$content = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this$0.loadUrl($content);
                return;
            default:
                // A null encoding means the HTML is not base64. WebView reads it as
                // percent-encoded data.
                this$0.loadData($content, "text/html", null);
                return;
        }
    }
}
