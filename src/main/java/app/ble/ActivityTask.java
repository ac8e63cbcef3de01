/*
 * Runs one of two Activity UI jobs, chosen by the kind given at construction: showing a "BLE not
 * supported" dialog, or recreating the Activity. On Android P and later, recreation is a plain
 * recreate(). On older releases it first tries a path built on handles from ActivityReflectCache,
 * which registers an ActivityLifecycleHook and posts DelayedTask jobs to the cached main handler.
 * It falls back to recreate() when that path is unavailable or throws.
 */
package app.ble;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Handler;

import compat.ActivityLifecycleHook;
import compat.ActivityReflectCache;

import java.lang.reflect.Method;

import support.DelayedTask;
import support.DialogBuilder;

/**
 * 与 Activity 相关的界面任务，按 kind 区分。
 */
public final class ActivityTask implements Runnable {
  /** 显示“设备不支持 BLE”对话框。 */
  public static final int KIND_UNSUPPORTED_DIALOG = 0;

  /** 重建 Activity；API 28 以下先尝试反射方式。 */
  public static final int KIND_TRY_REBUILD_UI = 1;

  private final Activity activity;
  private final int kind;

  public ActivityTask(Activity activity, int kind) {
    this.activity = activity;
    this.kind = kind;
  }

  @Override
  public void run() {
    switch (kind) {
      case KIND_UNSUPPORTED_DIALOG: {
        DialogBuilder builder = new DialogBuilder(activity);
        builder.params.message = "当前设备不支持BLE";
        builder.params.positiveText = "确定";
        builder.create().show();
        break;
      }
      case KIND_TRY_REBUILD_UI:
      // Any unknown kind falls through to the rebuild path.
      default: {
        // A finishing Activity is left alone, so nothing is recreated, registered or posted.
        if (activity.isFinishing()) break;
        Handler h = ActivityReflectCache.mainHandler;
        Method m = ActivityReflectCache.recreateMethod;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          activity.recreate();
          break;
        }
        // 反射路径不可用或失败时，退回普通的 recreate()。
        boolean recreated = false;
        // On O and O_MR1 this path needs the cached recreate method. On every release below P it
        // also needs at least one cached performStop method.
        if ((Build.VERSION.SDK_INT != Build.VERSION_CODES.O && Build.VERSION.SDK_INT != Build.VERSION_CODES.O_MR1 || m != null)
            && (ActivityReflectCache.performStopMethod != null
                || ActivityReflectCache.performStopNoReasonMethod != null)) {
          try {
            Object token = ActivityReflectCache.tokenField.get(activity);
            if (token != null) {
              Object target = ActivityReflectCache.mainThreadField.get(activity);
              if (target != null) {
                Application application = activity.getApplication();
                ActivityLifecycleHook cb = new ActivityLifecycleHook(activity);
                application.registerActivityLifecycleCallbacks(cb);
                // Posted before the recreate call, so it is queued on the main handler ahead of
                // the second task posted in finally.
                h.post(new DelayedTask(cb, 6, token));
                boolean invokeRecreate = Build.VERSION.SDK_INT == Build.VERSION_CODES.O || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1;
                try {
                  if (invokeRecreate) {
                    m.invoke(target, token, null, null, 0, false, null, null, false, false);
                  } else {
                    activity.recreate();
                  }
                } finally {
                  // In finally, so the task carrying the hook is posted even when the recreate
                  // call throws.
                  h.post(new DelayedTask(application, 7, cb));
                }
                // Reached only if the call returned normally. A throw is swallowed below and
                // leaves this false, so the plain recreate() at the end runs instead.
                recreated = true;
              }
            }
          } catch (Throwable ignored) {}
        }
        if (!recreated) {
          activity.recreate();
        }
        break;
      }
    }
  }
}
