package m0;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public abstract class a_2 extends CoordinatorLayout.Behavior {
    public b a;

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        // Layout runs first, so the top and left read below are those of the new layout.
        r(parent, child, layoutDirection);
        // Created once, on the first layout, and reused on every later one.
        if (a == null) a = new b(child);

        // Remember the laid-out position of the child.
        b oh = a;
        View v = (View) oh.c;
        oh.a = v.getTop();
        oh.b = v.getLeft();

        // Move the child back to the remembered position.
        b helper = a;
        View view = (View) helper.c;
        // Each offset is the negated gap between the current and remembered position, so the child
        // ends at top a, left b. Just after recording, both gaps are 0.
        view.offsetTopAndBottom(0 - (view.getTop() - helper.a));
        view.offsetLeftAndRight(0 - (view.getLeft() - helper.b));

        return true;
    }

    public void r(CoordinatorLayout parent, View child, int layoutDirection) {
        parent.onLayoutChild(child, layoutDirection);
    }
}
