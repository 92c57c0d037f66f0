package org.fensarex.mobile;

import android.os.Bundle;

import androidx.activity.ComponentActivity;

/**
 * The Tauri shell: shows a RustWebView with its clients and the ipc interface, hands it to
 * onWebViewReady and loads the app's page.
 */
public abstract class TauriActivity extends ComponentActivity {
    public static final String APP_URL = "http://tauri.localhost";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RustWebView webView = new RustWebView(this, "main");
        RustWebViewClient client = new RustWebViewClient();
        webView.setWebViewClient(client);
        webView.setWebChromeClient(new RustWebChromeClient(this));
        webView.addJavascriptInterface(new Ipc(webView, client), "ipc");
        setContentView(webView);
        onWebViewReady(webView);
        webView.loadUrlMainThread(APP_URL);
    }

    public void onWebViewReady(RustWebView webView) {}
}
