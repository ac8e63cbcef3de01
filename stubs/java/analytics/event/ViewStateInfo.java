/* Stand-in for the analytics SDK (not rebuilt, reaches no host): only the members the app uses. */
package analytics.event;

import android.content.Context;

/** Session id holder with its listeners; as an id supplier (11) it has no id on this host. */
public class ViewStateInfo implements DeviceIdSupplier {
    public static final ViewStateInfo shared = new ViewStateInfo(0);
    public Object listeners;

    public ViewStateInfo(int variant) {
    }

    public static ViewStateInfo getInstance() {
        return shared;
    }

    public static Context resolveContext(Context context) {
        return context;
    }

    public static String getId(Context context) {
        return "";
    }

    @Override
    public String getOaid(Context context) {
        return null;
    }
}
