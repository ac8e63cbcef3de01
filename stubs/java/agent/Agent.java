/* Stand-in for the analytics SDK (a service not rebuilt here): only the members the app code uses; reaches no host, nothing starts it. */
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
