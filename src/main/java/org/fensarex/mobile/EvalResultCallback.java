package org.fensarex.mobile;

import android.webkit.ValueCallback;

/**
 * Passes the script result string, as WebView delivers it, to ChangedNameFunction.
 */
public final class EvalResultCallback implements ValueCallback {
    @Override
    public final void onReceiveValue(Object obj) {
        String it = (String) obj;
        ChangedNameFunction.INSTANCE.invoke(it);
    }
}
