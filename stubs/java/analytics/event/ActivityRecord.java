/* Stand-in for the analytics SDK (not rebuilt, reaches no host): only the members the app uses. */
package analytics.event;

/** One launch of another app's activity. */
public class ActivityRecord {
    public final String packageName;
    public final String className;
    public final String sessionId;
    public final long startTime;
    public final String stack;

    public ActivityRecord(String packageName, String className, String sessionId, long startTime, String stack) {
        this.packageName = packageName;
        this.className = className;
        this.sessionId = sessionId;
        this.startTime = startTime;
        this.stack = stack;
    }
}
