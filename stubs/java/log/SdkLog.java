/* Stand-in for the analytics SDK (not rebuilt, reaches no host): only the members the app uses. */
package log;

import android.util.Log;

public class SdkLog {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
