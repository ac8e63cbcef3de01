/* Stand-in for the analytics SDK (not rebuilt, reaches no host): only the members the app uses. */
package analytics.event;

import android.content.Context;

/** Gives this phone's advertising id (OAID), or null. */
public interface DeviceIdSupplier {
    String getOaid(Context context);
}
