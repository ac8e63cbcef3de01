package drag;

import android.graphics.drawable.GradientDrawable;

/** The shape drawable whose state carries the elevation overlay and the parents' elevation. */
public class DragState extends GradientDrawable {
    public DragConfig config = new DragConfig();

    /** Redraws with the new parent elevation. */
    public void rebuildZMap() {
        invalidateSelf();
    }
}
