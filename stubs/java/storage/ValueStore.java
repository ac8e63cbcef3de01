/* Stand-in for the analytics SDK (a service not rebuilt here): only the members the app code uses; reaches no host, nothing starts it. */
package storage;

import android.content.Context;

public class ValueStore {
    public static String read(Context context, String key) {
        return context.getSharedPreferences("umeng_values", Context.MODE_PRIVATE).getString(key, null);
    }
}
