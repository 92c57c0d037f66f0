/*
 * Records each URL as its load starts, before the page finishes, so messages sent while a page
 * loads already carry the new URL; the value is about:blank until the first load.
 */
package org.fensarex.mobile;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Keeps the url of the page being shown, which Ipc sends with each message. */
public final class RustWebViewClient extends WebViewClient {
    public String currentUrl = "about:blank";

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        currentUrl = url;
        super.onPageStarted(view, url, favicon);
    }
}
