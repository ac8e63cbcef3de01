package hooks;

import android.graphics.Rect;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.calrovo.musicbrain.MainActivity;

/** Keeps the page above the soft keyboard in the full-screen window: pads the root by the covered height. */
public final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final MainActivity activity;

    public LayoutListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        FrameLayout root = activity.rootLayout;
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        int total = root.getRootView().getHeight();
        int covered = total - visible.bottom;
        // Less than a sixth of the screen is taken as navigation bars, not a keyboard.
        int bottom = covered > total / 6 ? covered : 0;
        if (root.getPaddingBottom() != bottom) {
            root.setPadding(0, 0, 0, bottom);
        }
    }
}
