/* Stand-in for the analytics SDK (not rebuilt, reaches no host): only the members the app uses. */
package logging;

import android.util.Log;

public class Logger {
    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }
}
