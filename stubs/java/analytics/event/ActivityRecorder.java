/* Stand-in for the analytics SDK (not rebuilt, reaches no host): only the members the app uses. */
package analytics.event;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;

public class ActivityRecorder {
    public static Context context;
    public static long startTime;
    public static final Object lock = new Object();
    public static String sessionId;
    public static Application application;
    public final ArrayList<ActivityRecord> records = new ArrayList<>();
    public boolean tracking;
    public Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    public static void flush(Context context) {
    }

    public static void persist(Context context) {
    }

    public void update(Object page) {
    }
}
