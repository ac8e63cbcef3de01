/* Stand-in for the analytics SDK (a service not rebuilt here): only the members the app code uses; reaches no host, nothing starts it. */
package analytics.event;

import android.content.Context;

/** Gives this phone's advertising id (OAID), or null. */
public interface DeviceIdSupplier {
    String getOaid(Context context);
}
