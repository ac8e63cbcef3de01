/* Stand-in for the analytics SDK (not rebuilt, reaches no host): only the members the app uses. */
package prefs;

import android.content.Context;

public class ConfigStore {
    public static String getString(Context context, String key, String def) {
        return Prefs.get(context).getString(key, def);
    }
}
