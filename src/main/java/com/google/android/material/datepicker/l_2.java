package com.google.android.material.datepicker;

import android.view.View;

/** Holds a view and the top (k) and left (l) it was laid out at. */
public final class l_2 {
    public final View j;
    public int k;
    public int l;

    public l_2(View view) {
        this.j = view;
    }
}
