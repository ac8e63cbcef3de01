/*
 * A FrameLayout overlay with an icon, an optional running animation and a retry callback.
 * hideWithFade fades the whole overlay to transparent over 250 ms and then runs an IndexedTask end
 * action. If the icon animation is running, it is stopped first and the icon is returned to full
 * opacity.
 */
package app.scan;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calrovo.musicbrain.MainActivity;

import tasks.IndexedTask;

public final class RetryOverlay extends FrameLayout {
    public ImageView iconView;
    public ObjectAnimator fadeAnimator;
    public RetryCallback retryCallback;

    public RetryOverlay(Context context) {
        super(context);
    }

    public static int dpToPx(MainActivity activity, int dp) {
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    public void setRetryCallback(RetryCallback callback) {
        this.retryCallback = callback;
    }

    public final void hideWithFade() {
        // An overlay that is already GONE is left alone, so no fade or end action runs.
        if (getVisibility() == GONE) return;
        if (fadeAnimator != null && fadeAnimator.isRunning()) {
            fadeAnimator.cancel();
            iconView.setAlpha(1.0f);
        }
        animate().alpha(0.0f).setDuration(250L).withEndAction(new IndexedTask(11, this)).start();
    }
}
