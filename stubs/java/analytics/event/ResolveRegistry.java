/* Stand-in for the analytics SDK (not rebuilt, reaches no host): only the members the app uses. */
package analytics.event;

import resolve.ResolveCallback;

public class ResolveRegistry {
    public static ResolveCallback callback;
}
