package app.behavior;

import views.ViewRegistry;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.datepicker.l_2;

import java.util.WeakHashMap;

public abstract class ViewOffsetBehavior extends layout.LayoutBehavior {
    public l_2 offsetHelper;

    /**
     * Returning true tells CoordinatorLayout this behavior has laid out the child, so it does not
     * lay it out again.
     */
    @Override
    public boolean onLayoutChild(CoordinatorLayout coordinatorLayout, View view, int offset) {
        // Normal layout runs first, so the top and left read below are the fresh ones.
        layoutChild(coordinatorLayout, view, offset);

        // Create the helper if we don't have it already
        if (this.offsetHelper == null) {
            this.offsetHelper = new l_2(view);
        }

        // Cache the current position of the view
        l_2 helper = this.offsetHelper;
        View v = helper.j;
        helper.k = v.getTop();
        helper.l = v.getLeft();

        // Offset the view back to the cached position
        l_2 helper2 = this.offsetHelper;
        View v2 = helper2.j;
        int heightOffset = 0 - (v2.getTop() - helper2.k);
        WeakHashMap keyed = ViewRegistry.entries;
        v2.offsetTopAndBottom(heightOffset);
        int widthOffset = 0 - (v2.getLeft() - helper2.l);
        v2.offsetLeftAndRight(widthOffset);

        return true;
    }

    public void layoutChild(CoordinatorLayout coordinatorLayout, View view, int offset) {
        coordinatorLayout.onLayoutChild(view, offset);
    }
}
