/*
 * Pads a view so its content clears the system bars, the display cutout and the on-screen
 * keyboard.
 */
package org.fensarex.mobile;

import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class InsetsPaddingListener implements ActivityResultCallback, OnApplyWindowInsetsListener {
    @Override
    public void onActivityResult(Object obj) {
        // The result is not used.
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        Insets insets = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        int bottom = windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
        // The bottom padding takes the larger value; a 48-pixel navigation bar with a 300-pixel
        // keyboard open gives 300, and 48 once the keyboard closes.
        view.setPadding(insets.left, insets.top, insets.right, Math.max(insets.bottom, bottom));
        // The insets are returned unconsumed, so child views still receive them.
        return windowInsets;
    }
}
