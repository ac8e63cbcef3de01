/* Stand-in for the analytics SDK (a service not rebuilt here): only the members the app code uses; reaches no host, nothing starts it. */
package checks;

import android.app.Application;
import android.content.Context;

public class SdkChecks {
    /** True in the app's main process. */
    public static boolean isActive(Context context) {
        return context.getPackageName().equals(Application.getProcessName());
    }
}
