/*
 * A CoordinatorLayout behavior that lets the parent lay out the child, records the resulting top
 * and left in a ViewOffsetHelper kept across layouts, and aligns the child to that recorded
 * position.
 */
package app.behavior;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public abstract class ViewOffsetBehavior extends CoordinatorLayout.Behavior {
    public ViewOffsetHelper viewOffsetHelper;

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        // Layout runs first, so the top and left read below are those of the new layout.
        layoutChild(parent, child, layoutDirection);
        // Created once, on the first layout, and reused on every later one.
        if (viewOffsetHelper == null) viewOffsetHelper = new ViewOffsetHelper(child);

        // Remember the laid-out position of the child.
        View view = viewOffsetHelper.view;
        viewOffsetHelper.layoutTop = view.getTop();
        viewOffsetHelper.layoutLeft = view.getLeft();

        // Move the child back to the remembered position.
        // Each offset is the negated gap between the current and remembered position, so the child
        // ends at its layout top and left. Just after recording, both gaps are 0.
        view.offsetTopAndBottom(-(view.getTop() - viewOffsetHelper.layoutTop));
        view.offsetLeftAndRight(-(view.getLeft() - viewOffsetHelper.layoutLeft));

        // Returning true tells CoordinatorLayout that the behavior has laid out the child, so the
        // parent does not lay it out again.
        return true;
    }

    /**
     * Default layout step, which hands the child to the parent's own layout; subclasses can
     * override it to place the child differently before its position is recorded.
     */
    public void layoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        parent.onLayoutChild(child, layoutDirection);
    }
}
