/* Stand-in for the analytics SDK (not rebuilt, reaches no host): only the members the app uses. */
package support;

import analytics.event.ForegroundMonitor;

/** Kind 18: three seconds after a pause with no resume, the app counts as in the background. */
public class TaskRunnable implements Runnable {
    public final Object target;

    public TaskRunnable(int kind, Object target) {
        this.target = target;
    }

    @Override
    public void run() {
        ForegroundMonitor monitor = (ForegroundMonitor) target;
        if (monitor.paused) monitor.resumed = false;
    }
}
