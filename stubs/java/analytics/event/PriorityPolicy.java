/* Stand-in for the analytics SDK (a service not rebuilt here): only the members the app code uses; reaches no host, nothing starts it. */
package analytics.event;

import android.content.Context;

/** A send policy. */
public abstract class PriorityPolicy {
    public int getPriority() {
        return 0;
    }

    public void flush() {
    }

    public static void persist(Context context) {
    }
}
