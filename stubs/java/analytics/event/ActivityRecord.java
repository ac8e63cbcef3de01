/* Stand-in for the analytics SDK (not rebuilt, reaches no host): only the members the app uses. */
package analytics.event;

/** One launch of another app's activity. */
public class ActivityRecord {
    public ActivityRecord(String packageName, String className, String sessionId, long startTime, String stack) {
    }
}
