/*
 * Loads content into a RustWebView when run: kind 0 treats it as a URL, and any other kind passes
 * it to loadData as HTML with no encoding given.
 */
package org.fensarex.mobile;

public final class RustWebViewLoadRunnable implements Runnable {
    public final int kind;
    public final RustWebView webView;
    public final String content;

    public RustWebViewLoadRunnable(RustWebView webView, String content, int kind) {
        this.kind = kind;
        this.webView = webView;
        this.content = content;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                webView.loadUrl(content);
                return;
            default:
                webView.loadData(content, "text/html", null);
                return;
        }
    }
}
