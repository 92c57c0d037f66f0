/*
 * Confirms a WebView JavaScript prompt with the text the user typed when the dialog's button is
 * clicked.
 */
package org.fensarex.mobile;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

public final class JsPromptConfirmListener implements DialogInterface.OnClickListener {
    public final EditText $input;
    public final JsPromptResult $result;

    public JsPromptConfirmListener(EditText editText, JsPromptResult jsPromptResult) {
        this.$input = editText;
        this.$result = jsPromptResult;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        // Strips spaces and control characters from both ends.
        String value = $input.getText().toString().trim();
        // For example, "  abc \n" reaches the page as "abc", and an empty field confirms an empty
        // string.
        $result.confirm(value);
    }
}
