/*
 * Cancels a pending JavaScript dialog result when its dialog is cancelled, so the page's call
 * returns instead of waiting.
 */
package org.fensarex.mobile;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

public final class JsResultCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final JsResult $result;

    public JsResultCancelListener(JsResult jsResult, int i) {
        this.kind = i;
        this.$result = jsResult;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        // Kinds 0 and 1 act alike; any other kind requires $result to be a JsPromptResult, or the
        // cast throws ClassCastException.
        switch (this.kind) {
            case 0:
                dialogInterface.dismiss();
                $result.cancel();
                return;
            case 1:
                dialogInterface.dismiss();
                $result.cancel();
                return;
            default:
                JsResult promptResult = (JsPromptResult) $result;
                dialogInterface.dismiss();
                promptResult.cancel();
                return;
        }
    }
}
