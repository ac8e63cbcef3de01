/* Stand-in for the analytics SDK (a service not rebuilt here): only the members the app code uses; reaches no host, nothing starts it. */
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
