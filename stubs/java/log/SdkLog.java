/* Stand-in for the analytics SDK (a service not rebuilt here): only the members the app code uses; reaches no host, nothing starts it. */
package log;

import android.util.Log;

public class SdkLog {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
