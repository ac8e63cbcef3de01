/* Stand-in for the analytics SDK (not rebuilt, reaches no host): only the members the app uses. */
package analytics.event;

import android.content.Context;

public class SessionListener {
    public static void recordEnd(Context context, long time) {
    }
}
