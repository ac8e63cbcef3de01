/* Stand-in for the analytics SDK (not rebuilt, reaches no host): only the members the app uses. */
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
