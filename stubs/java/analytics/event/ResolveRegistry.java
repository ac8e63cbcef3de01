/* Stand-in for the analytics SDK (a service not rebuilt here): only the members the app code uses; reaches no host, nothing starts it. */
package analytics.event;

import resolve.ResolveCallback;

public class ResolveRegistry {
    public static ResolveCallback callback;
}
