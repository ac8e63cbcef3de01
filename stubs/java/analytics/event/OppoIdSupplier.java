/* Stand-in for a phone vendor's device-id service (not on this host): only the members the app code uses; nothing starts it. */
package analytics.event;

import android.content.Context;

public class OppoIdSupplier implements DeviceIdSupplier {
    public boolean ready;

    @Override
    public String getOaid(Context context) {
        return null;
    }
}
