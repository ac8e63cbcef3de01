/* Stand-in for the analytics SDK (not rebuilt, reaches no host): only the members the app uses. */
package core;

import analytics.event.ContextHolder;

/** The SDK's application context; empty until the SDK is set up, which this app never does. */
public class AppContext {
    public static ContextHolder instance = new ContextHolder(null);
}
