package compat;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Watches the activity being recreated; if it is destroyed without starting again, its stop is queued. */
public final class ActivityLifecycleHook implements Application.ActivityLifecycleCallbacks {
    public Object currentlyRecreatingToken;
    public Activity activity;
    public final int recreatingHashCode;
    public boolean started;
    public boolean destroyed;
    public boolean stopQueued;

    public ActivityLifecycleHook(Activity activity) {
        this.activity = activity;
        this.recreatingHashCode = activity.hashCode();
    }

    @Override
    public void onActivityStarted(Activity a) {
        if (activity == a) started = true;
    }

    @Override
    public void onActivityDestroyed(Activity a) {
        if (activity == a) {
            activity = null;
            destroyed = true;
        }
    }

    @Override
    public void onActivityPaused(Activity a) {
        if (destroyed && !stopQueued && !started && queueOnStop(a)) {
            stopQueued = true;
            currentlyRecreatingToken = null;
        }
    }

    boolean queueOnStop(Activity a) {
        try {
            final Object token = ActivityReflectCache.tokenField.get(a);
            if (token != currentlyRecreatingToken || a.hashCode() != recreatingHashCode) return false;
            final Object thread = ActivityReflectCache.receiverField.get(a);
            ActivityReflectCache.mainHandler.postAtFrontOfQueue(() -> {
                try {
                    if (ActivityReflectCache.lifecycleMethod != null) {
                        ActivityReflectCache.lifecycleMethod.invoke(thread, token, false, "AppCompat recreation");
                    } else {
                        ActivityReflectCache.fallbackLifecycleMethod.invoke(thread, token, false);
                    }
                } catch (Throwable ignored) {
                }
            });
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    @Override public void onActivityCreated(Activity a, Bundle b) {}
    @Override public void onActivityResumed(Activity a) {}
    @Override public void onActivityStopped(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
}
