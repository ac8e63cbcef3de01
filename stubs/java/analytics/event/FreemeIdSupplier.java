/* Stand-in for a phone vendor's device-id service (not on this host): only the members the app code uses; nothing starts it. */
package analytics.event;

import android.content.Context;

public class FreemeIdSupplier implements DeviceIdSupplier {
    public String cachedId;

    @Override
    public String getOaid(Context context) {
        return null;
    }
}
