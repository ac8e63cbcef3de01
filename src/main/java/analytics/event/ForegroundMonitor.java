/*
 * Tracks foreground state from activity lifecycle callbacks through one shared instance, which
 * starts with paused true and resumed false. A pause sets paused and schedules pauseTask on the
 * main looper 3 000 ms later. A resume inside that window clears paused and cancels the task, so
 * quick switches between activities never let it run. The other callbacks do nothing.
 */
package analytics.event;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import support.TaskRunnable;

public final class ForegroundMonitor implements Application.ActivityLifecycleCallbacks {
    public static final ForegroundMonitor instance;
    public Handler mainHandler;
    /**
     * Set to true on the first resume; no callback here clears it.
     */
    public boolean resumed;
    public ArrayList listeners;
    public boolean paused;
    public TaskRunnable pauseTask;

    static {
        ForegroundMonitor monitor = new ForegroundMonitor();
        monitor.resumed = false;
        monitor.paused = true;
        monitor.mainHandler = new Handler(Looper.getMainLooper());
        monitor.listeners = new ArrayList();
        monitor.pauseTask = new TaskRunnable(18, monitor);
        instance = monitor;
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        // For example, a pause at t=0 followed by a resume at t=1 s removes the task before it
        // runs. With no resume, it runs at t=3 s.
        Handler handler = this.mainHandler;
        this.paused = true;
        TaskRunnable runnable = this.pauseTask;
        if (runnable != null) {
            // Re-arm the delayed pause task.
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 3000);
        }
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        this.paused = false;
        this.resumed = true;
        TaskRunnable runnable = this.pauseTask;
        if (runnable != null) {
            this.mainHandler.removeCallbacks(runnable);
        }
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public final void onActivityStarted(Activity activity) {
    }

    @Override
    public final void onActivityStopped(Activity activity) {
    }
}
