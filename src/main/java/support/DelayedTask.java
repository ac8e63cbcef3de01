package support;

import android.app.Application;

import compat.ActivityLifecycleHook;

/** Posted step of an activity recreation: kind 6 hands the hook its token, kind 7 unregisters the hook. */
public final class DelayedTask implements Runnable {
    public final Object target;
    public final int kind;
    public final Object value;

    public DelayedTask(Object target, int kind, Object value) {
        this.target = target;
        this.kind = kind;
        this.value = value;
    }

    @Override
    public void run() {
        if (kind == 6) {
            ((ActivityLifecycleHook) target).currentlyRecreatingToken = value;
        } else {
            ((Application) target).unregisterActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) value);
        }
    }
}
