/* Stand-in for the analytics SDK (a service not rebuilt here): only the members the app code uses; reaches no host, nothing starts it. */
package analytics.event;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class HostVerifier implements HostnameVerifier {
    public final int variant;

    public HostVerifier(int variant) {
        this.variant = variant;
    }

    @Override
    public boolean verify(String host, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
    }
}
