/* Stand-in for the analytics SDK (not rebuilt, reaches no host): only the members the app uses. */
package agent;

import android.content.Context;

import analytics.event.ActivityRecorder;
import analytics.event.PriorityPolicy;
import analytics.event.SessionListener;

public class Agent {
    public static Context context;
    public SessionListener sessionListener;
    public PriorityPolicy primaryPolicy;
    public PriorityPolicy secondaryPolicy;
    public ActivityRecorder activityRecorder;
}
