/* Stand-in for the analytics SDK (not rebuilt, reaches no host): only the members the app uses. */
package storage;

import android.content.Context;

public class ValueStore {
    public static String read(Context context, String key) {
        return context.getSharedPreferences("umeng_values", Context.MODE_PRIVATE).getString(key, null);
    }
}
