package org.fensarex.mobile;

import android.webkit.ValueCallback;

/**
 * Passes the script result string, as WebView delivers it, to DocumentTransfers$changed$1$1.
 */
public final class EvalResultCallback implements ValueCallback {
    @Override
    public final void onReceiveValue(Object obj) {
        String it = (String) obj;
        DocumentTransfers$changed$1$1.INSTANCE.invoke(it);
    }
}
