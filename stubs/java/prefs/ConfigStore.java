/* Stand-in for the analytics SDK (a service not rebuilt here): only the members the app code uses; reaches no host, nothing starts it. */
package prefs;

import android.content.Context;

public class ConfigStore {
    public static String getString(Context context, String key, String def) {
        return Prefs.get(context).getString(key, def);
    }
}
