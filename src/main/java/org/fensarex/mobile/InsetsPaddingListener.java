package org.fensarex.mobile;

import K.p0_2;
import K.r0_2;

import android.view.View;

public final class InsetsPaddingListener implements d.b_2, K.p_2 {
    @Override
    public void b(Object obj) {
        // The result is not used.
    }

    @Override
    public r0_2 a(View view, r0_2 windowInsets) {
        p0_2 impl = windowInsets.a;
        C.d_2 insets = impl.f(135);
        int bottom = impl.f(8).d;
        // The bottom padding is the larger of the two bottom insets. The insets are returned
        // unconsumed.
        view.setPadding(insets.a, insets.b, insets.c, Math.max(insets.d, bottom));
        return windowInsets;
    }
}
