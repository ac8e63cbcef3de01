/*
 * Looks up private Activity fields and ActivityThread methods by name once, when the class loads,
 * and makes each one accessible. ActivityLifecycleHook uses these handles for its reflective stop
 * call. Every failed lookup becomes null, so each handle must be null-checked before use.
 */
package compat;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/** Reflective handles on the activity thread for recreating an activity below API 28; null when absent. */
public final class ActivityReflectCache {
    /**
     * Bound to the main looper; ActivityLifecycleHook posts its stop call here at the front of the
     * queue.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final Field mainThreadField = field("mMainThread");
    public static final Field tokenField = field("mToken");
    /**
     * Two signatures are looked up because either may be null; ActivityLifecycleHook prefers this
     * one and falls back to the one without a reason.
     */
    public static final Method performStopMethod = method("performStopActivity", IBinder.class, boolean.class, String.class);
    public static final Method performStopNoReasonMethod = method("performStopActivity", IBinder.class, boolean.class);
    /**
     * Resolved only when the SDK level is exactly O or O_MR1; on every other level it stays null.
     */
    public static final Method recreateMethod = Build.VERSION.SDK_INT == Build.VERSION_CODES.O || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1
            ? method("requestRelaunchActivity", IBinder.class, List.class, List.class, int.class, boolean.class,
                    Configuration.class, Configuration.class, boolean.class, boolean.class)
            : null;

    /**
     * getDeclaredField searches only fields declared by Activity itself, not those of its
     * superclasses.
     */
    static Field field(String name) {
        try {
            Field found = Activity.class.getDeclaredField(name);
            found.setAccessible(true);
            return found;
        } catch (Throwable e) {
            return null;
        }
    }

    static Method method(String name, Class<?>... types) {
        try {
            Method found = Class.forName("android.app.ActivityThread").getDeclaredMethod(name, types);
            found.setAccessible(true);
            return found;
        } catch (Throwable e) {
            return null;
        }
    }
}
