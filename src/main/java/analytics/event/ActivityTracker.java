/*
 * Watches activity launches made through Instrumentation. When an intent resolves to an activity
 * in a package other than the watched one, it adds a record to the shared ActivityRecorder and may
 * schedule a report. Intents aimed at the watched package pass straight to the superclass, as do
 * intents that resolve to nothing and calls made before ActivityRecorder.context is set. A record
 * holds the target package and class, the recorder's session id, a timestamp, and the current call
 * stack, enciphered with SdkState.cipherKey and Base64-encoded.
 */
package analytics.event;

import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import config.SdkState;
import core.AppContext;

public final class ActivityTracker extends Instrumentation.ActivityMonitor {
   /**
    * Receives the records; its records list is only appended to while ActivityRecorder.lock is
    * held.
    */
   public final ActivityRecorder recorder;
   /**
    * Package treated as the host; an explicit package or component equal to it means the launch is
    * not recorded.
    */
   public final String packageName;

   public ActivityTracker(ActivityRecorder recorder, String packageName) {
      this.recorder = recorder;
      this.packageName = packageName;
   }

   @Override
   public final Instrumentation.ActivityResult onStartActivity(Intent intent) {
      if (intent == null) {
         return super.onStartActivity(null);
      } else {
         // 如果当前的intent的包名与被监听的app的包名一致，则不做后续操作
         if (TextUtils.equals(intent.getPackage(), this.packageName)) {
            return super.onStartActivity(intent);
         } else {
            ComponentName component = intent.getComponent();
            Context context = ActivityRecorder.context;
            // 如果component不为null并且其包名与packageName一致，则直接返回
            if (component != null && TextUtils.equals(component.getPackageName(), this.packageName)) {
               return super.onStartActivity(intent);
            } else if (context == null) {
               return super.onStartActivity(intent);
            } else {
               try {
                  // 在本app内启动第三方app的时候，如果包名与当前的app包名不一致，则进入if
                  if ((component = intent.resolveActivity(context.getPackageManager())) != null && !TextUtils.equals(component.getPackageName(), this.packageName)) {
                     // startTime is a shared static: it is set just before the lock is taken and
                     // reset to 0 inside it, so each record carries the time of its own launch.
                     ActivityRecorder.startTime = System.currentTimeMillis();
                     synchronized(ActivityRecorder.lock) {
                        // A new Throwable captures the call stack of whatever code is starting the
                        // activity, for example a library's frames under the app's own.
                        String stackTrace = Log.getStackTraceString(new Throwable());
                        ActivityRecord record = new ActivityRecord(component.getPackageName(), component.getClassName(), ActivityRecorder.sessionId, ActivityRecorder.startTime, Base64.encodeToString(DataCodec.cipher(stackTrace.getBytes(), SdkState.cipherKey.getBytes()), 0));
                        this.recorder.records.add(record);
                        ActivityRecorder.startTime = 0L;
                     }

                     boolean debugEnabled;
                     // The debug flag is read under SdkState.lock so that a value written on
                     // another thread is seen here.
                     synchronized(SdkState.lock) {
                        debugEnabled = SdkState.debugEnabled;
                     }

                     if (debugEnabled) {
                        EventReporter.dispatchDelayed(AppContext.instance.context, 311, InstanceHolder.instance, null, 0L);
                     }
                  }
               } catch (Throwable e) {
               }

               // Reached after recording or after any error swallowed by the catch, so a failure
               // in resolving, enciphering or dispatching never stops the launch itself.
               return super.onStartActivity(intent);
            }
         }
      }
   }
}
