/*
 * Answers a pending JavaScript dialog result when one of the dialog's buttons is clicked,
 * dismissing the dialog first.
 */
package org.fensarex.mobile;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

public final class JsResultClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final JsResult $result;

    public JsResultClickListener(JsResult jsResult, int i) {
        this.kind = i;
        this.$result = jsResult;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Kinds 0 and 2 confirm, kind 1 cancels, and any other kind cancels a prompt. That last
        // case requires $result to be a JsPromptResult, or the cast throws ClassCastException. The
        // clicked button index i is ignored.
        switch (this.kind) {
            case 0:
                dialogInterface.dismiss();
                $result.confirm();
                return;
            case 1:
                dialogInterface.dismiss();
                $result.cancel();
                return;
            case 2:
                dialogInterface.dismiss();
                $result.confirm();
                return;
            default:
                JsResult promptResult = (JsPromptResult) $result;
                dialogInterface.dismiss();
                promptResult.cancel();
                return;
        }
    }
}
