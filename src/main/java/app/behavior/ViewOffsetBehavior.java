package app.behavior;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public abstract class ViewOffsetBehavior extends CoordinatorLayout.Behavior<View> {
    public ViewOffsetHelper offsetHelper;

    /**
     * Returning true tells CoordinatorLayout this behavior has laid out the child, so it does not
     * lay it out again.
     */
    @Override
    public boolean onLayoutChild(CoordinatorLayout coordinatorLayout, View view, int layoutDirection) {
        // Normal layout runs first, so the top and left read below are the fresh ones.
        layoutChild(coordinatorLayout, view, layoutDirection);

        // Create the helper if we don't have it already
        if (this.offsetHelper == null) {
            this.offsetHelper = new ViewOffsetHelper(view);
        }

        // Cache the current position of the view
        ViewOffsetHelper helper = this.offsetHelper;
        View v = helper.view;
        helper.layoutTop = v.getTop();
        helper.layoutLeft = v.getLeft();

        // Offset the view back to the cached position
        int heightOffset = 0 - (v.getTop() - helper.layoutTop);
        v.offsetTopAndBottom(heightOffset);
        int widthOffset = 0 - (v.getLeft() - helper.layoutLeft);
        v.offsetLeftAndRight(widthOffset);

        return true;
    }

    public void layoutChild(CoordinatorLayout coordinatorLayout, View view, int layoutDirection) {
        coordinatorLayout.onLayoutChild(view, layoutDirection);
    }
}
