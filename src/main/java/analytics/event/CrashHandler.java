/*
 * Uncaught-exception handler that saves analytics state before the process dies, then hands the
 * error on to the handler it wraps. The saving steps run only when the agent has a context and
 * SdkChecks reports the SDK active. Any exception in them is swallowed, so the error is still
 * passed on.
 */
package analytics.event;

import android.app.Application;
import android.content.Context;

import agent.Agent;
import checks.SdkChecks;
import prefs.Prefs;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public Thread.UncaughtExceptionHandler defaultHandler;
    public Agent components;

    @Override
    public final void uncaughtException(Thread thread, Throwable error) {
        Agent components = this.components;
        SessionListener sessionListener = components.sessionListener;
        // Pending data is flushed first. Then tracking stops and the session end is stamped with
        // the current time. Only after that are the event buffer, the policies, the recorder and
        // the preferences written out.
        try {
            Context context = Agent.context;
            if (context != null && SdkChecks.isActive(context)) {
                PriorityPolicy primaryPolicy = components.primaryPolicy;
                if (primaryPolicy != null) {
                    primaryPolicy.flush();
                }
                ActivityRecorder.flush(context);
                PriorityPolicy secondaryPolicy = components.secondaryPolicy;
                if (secondaryPolicy != null) {
                    secondaryPolicy.flush();
                }
                ActivityRecorder recorder = components.activityRecorder;
                if (recorder != null) {
                    recorder.update(null);
                    // Unregistering the lifecycle callbacks and clearing the static application
                    // keep later activity events from reaching a recorder that has stopped
                    // tracking.
                    recorder.tracking = false;
                    Application application = ActivityRecorder.application;
                    if (application != null) {
                        application.unregisterActivityLifecycleCallbacks(recorder.lifecycleCallbacks);
                        ActivityRecorder.application = null;
                    }
                }
                if (sessionListener != null) {
                    SessionListener.recordEnd(context, System.currentTimeMillis());
                }
                EventBuffer.getInstance(context).save();
                PriorityPolicy.persist(context);
                ActivityRecorder.persist(context);
                // commit writes synchronously, unlike apply, so preference changes reach storage
                // before the process goes away.
                Prefs.get(context).edit().commit();
            }
        } catch (Exception e) {
        }
        Thread.UncaughtExceptionHandler handler = this.defaultHandler;
        // Forwarding is skipped when no handler was saved, or when the saved one is the handler
        // currently installed as the default.
        if (handler != null && handler != Thread.getDefaultUncaughtExceptionHandler()) {
            handler.uncaughtException(thread, error);
        }
    }
}
