/* Stand-in for a phone vendor's device-id service (absent here): only the members the app uses. */
package analytics.event;

import android.content.Context;

public class FreemeIdSupplier implements DeviceIdSupplier {
    public String cachedId;

    @Override
    public String getOaid(Context context) {
        return null;
    }
}
