/* Stand-in for the analytics SDK (a service not rebuilt here): only the members the app code uses; reaches no host, nothing starts it. */
package analytics.event;

import android.content.Context;

public class SessionListener {
    public static void recordEnd(Context context, long time) {
    }
}
