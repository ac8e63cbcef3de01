/* Stand-in for the analytics SDK (a service not rebuilt here): only the members the app code uses; reaches no host, nothing starts it. */
package core;

import analytics.event.ContextHolder;

/** The SDK's application context; empty until the SDK is set up, which this app never does. */
public class AppContext {
    public static ContextHolder instance = new ContextHolder(null);
}
