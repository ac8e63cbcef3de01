/* Stand-in for a phone vendor's device-id service (absent here): only the members the app uses. */
package analytics.event;

import android.content.Context;

public class OppoIdSupplier implements DeviceIdSupplier {
    public boolean ready;

    @Override
    public String getOaid(Context context) {
        return null;
    }
}
