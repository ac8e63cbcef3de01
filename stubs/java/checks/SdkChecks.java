/* Stand-in for the analytics SDK (not rebuilt, reaches no host): only the members the app uses. */
package checks;

import android.app.Application;
import android.content.Context;

public class SdkChecks {
    /** True in the app's main process. */
    public static boolean isActive(Context context) {
        return context.getPackageName().equals(Application.getProcessName());
    }
}
