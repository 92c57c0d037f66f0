/*
 * Runs one of two jobs for MainActivity: kind 0 synchronises the node through
 * Participation.syncNode, and any other kind asks the page to reload the current folder.
 */
package org.fensarex.mobile;

import android.content.Context;
import android.webkit.WebView;

public final class MainActivityTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public MainActivityTask(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                try {
                    // Passes the application context rather than the activity itself.
                    Context applicationContext = activity.getApplicationContext();
                    Participation.syncNode(applicationContext, false);
                } catch (Exception e) {
                    // A failed synchronisation is ignored here.
                }
                return;
            default:
                WebView webView = activity.webView;
                // Skipped while the activity has no WebView; the typeof check makes the script do
                // nothing on pages that define no loadFolder.
                if (webView != null) {
                    webView.evaluateJavascript("if(typeof loadFolder==='function')loadFolder(PATH)", new EvalResultCallback());
                }
                return;
        }
    }
}
