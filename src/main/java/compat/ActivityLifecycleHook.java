/*
 * Follows one activity through the lifecycle callbacks: a start sets started, and a destroy drops
 * the reference and sets destroyed. When a pause then arrives for an activity that was destroyed
 * and never started again, queueOnStop reads its token and thread through ActivityReflectCache. It
 * then posts a performStopActivity call to the front of the main handler's queue. Because
 * stopQueued is set afterwards, this happens at most once per hook.
 */
package compat;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Watches the activity being recreated; if it is destroyed without starting again, its stop is queued. */
public final class ActivityLifecycleHook implements Application.ActivityLifecycleCallbacks {
    public Object currentlyRecreatingToken;
    public Activity activity;
    /**
     * Captured at construction because activity is set to null on destroy; queueOnStop compares
     * the paused activity's hashCode against this value.
     */
    public final int recreatingHashCode;
    public boolean started;
    public boolean destroyed;
    public boolean stopQueued;

    public ActivityLifecycleHook(Activity activity) {
        this.activity = activity;
        this.recreatingHashCode = activity.hashCode();
    }

    @Override
    public void onActivityStarted(Activity other) {
        if (activity == other) started = true;
    }

    @Override
    public void onActivityDestroyed(Activity other) {
        if (activity == other) {
            activity = null;
            destroyed = true;
        }
    }

    @Override
    public void onActivityPaused(Activity other) {
        // The && chain tests the flags first, so the reflective work in queueOnStop runs only
        // after a destroy with no start and no earlier queued stop.
        if (destroyed && !stopQueued && !started && queueOnStop(other)) {
            stopQueued = true;
            currentlyRecreatingToken = null;
        }
    }

    boolean queueOnStop(Activity other) {
        try {
            final Object token = ActivityReflectCache.tokenField.get(other);
            // Both the token and the hash must match, otherwise the pause belongs to a different
            // activity and nothing is queued.
            if (token != currentlyRecreatingToken || other.hashCode() != recreatingHashCode) return false;
            final Object thread = ActivityReflectCache.mainThreadField.get(other);
            ActivityReflectCache.mainHandler.postAtFrontOfQueue(() -> {
                try {
                    if (ActivityReflectCache.performStopMethod != null) {
                        // Uses the form with a String reason when it was found, else the
                        // two-argument form; any failure inside the posted task is swallowed.
                        ActivityReflectCache.performStopMethod.invoke(thread, token, false, "AppCompat recreation");
                    } else {
                        ActivityReflectCache.performStopNoReasonMethod.invoke(thread, token, false);
                    }
                } catch (Throwable ignored) {
                }
            });
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    @Override public void onActivityCreated(Activity other, Bundle savedInstanceState) {}
    @Override public void onActivityResumed(Activity other) {}
    @Override public void onActivityStopped(Activity other) {}
    @Override public void onActivitySaveInstanceState(Activity other, Bundle outState) {}
}
