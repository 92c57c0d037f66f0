/*
 * Plain holder that pairs a view with two mutable layout coordinates; nothing here reads or
 * updates them after construction.
 */
package app.behavior;

import android.view.View;

/** Holds a view and the top and left it was laid out at. */
public final class ViewOffsetHelper {
    public final View view;
    public int layoutTop;
    public int layoutLeft;

    public ViewOffsetHelper(View view) {
        this.view = view;
    }
}
