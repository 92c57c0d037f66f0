/*
 * JavaScript bridge for a web view: postMessage forwards each non-null message to Rust.ipc, tagged
 * with the web view's id and the client's current URL.
 */
package org.fensarex.mobile;

import android.webkit.JavascriptInterface;

public final class Ipc {

	public final RustWebView webView;
	public final RustWebViewClient webViewClient;

	public Ipc(RustWebView webView, RustWebViewClient webViewClient) {
		this.webView = webView;
		this.webViewClient = webViewClient;
	}

	@JavascriptInterface
	public final void postMessage(String message) {
		if (message != null) {
			Rust.ipc(webView.getWebViewId(), webViewClient.currentUrl, message);
		}
	}
}
