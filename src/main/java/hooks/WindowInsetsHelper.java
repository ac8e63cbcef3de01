package hooks;

import android.view.Window;
import android.view.WindowInsetsController;

/** API 30+ window helpers for the full-screen start. */
public final class WindowInsetsHelper {
    public static void applyEdgeToEdge(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    public static void applyBarsBehavior(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
