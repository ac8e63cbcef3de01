/* Stand-in for a phone vendor's device-id service (absent here): only the members the app uses. */
package vendor;

import android.content.Context;

import analytics.event.DeviceIdSupplier;

public class VendorIdSupplier implements DeviceIdSupplier {
    public VendorIdSupplier(int variant) {
    }

    @Override
    public String getOaid(Context context) {
        return null;
    }
}
