/* Stand-in for the analytics SDK (not rebuilt, reaches no host): only the members the app uses. */
package analytics.event;

import javax.net.ssl.HostnameVerifier;

public class HostVerifiers {
    /** The one verifier, shared with EventReporter. */
    public static HostnameVerifier get() {
        if (EventReporter.hostnameVerifier == null) {
            EventReporter.hostnameVerifier = new HostVerifier(0);
        }
        return EventReporter.hostnameVerifier;
    }
}
