/*
 * The chrome client is built synchronously during onCreate, while the view, its clients and the
 * "ipc" JavaScript interface are built in a main-looper post that runs after onCreate returns. A
 * subclass receives the finished view in onWebViewReady before the first load is queued.
 */
package org.fensarex.mobile;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.ComponentActivity;

/**
 * The Tauri shell: once the activity's onCreate has run, as the native runtime does, shows a
 * RustWebView with its clients and the ipc interface, hands it to onWebViewReady and loads the
 * app's page.
 */
public abstract class TauriActivity extends ComponentActivity {
    public static final String APP_URL = "http://tauri.localhost";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The chrome client registers its launchers now: the activity result API refuses them once
        // the activity is started.
        RustWebChromeClient chrome = new RustWebChromeClient(this);
        new Handler(Looper.getMainLooper()).post(() -> {
            RustWebView webView = new RustWebView(this, "main");
            RustWebViewClient client = new RustWebViewClient();
            webView.setWebViewClient(client);
            webView.setWebChromeClient(chrome);
            webView.addJavascriptInterface(new Ipc(webView, client), "ipc");
            setContentView(webView);
            // This runs after setContentView and before the app URL loads, so any interface a
            // subclass adds here is available to the first page.
            onWebViewReady(webView);
            webView.loadUrlMainThread(APP_URL);
        });
    }

    public void onWebViewReady(RustWebView webView) {}
}
