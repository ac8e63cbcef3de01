/*
 * Plain holder that a view-offset behavior fills with its child's laid-out top and left.
 */
package app.behavior;

import android.view.View;

/** Offset helper of a laid-out view: its layout top and left, and the view. */
public class ViewOffsetHelper {
    public int layoutTop;
    public int layoutLeft;
    public final View view;

    public ViewOffsetHelper(View view) {
        this.view = view;
    }
}
