/* Stand-in for the analytics SDK (a service not rebuilt here): only the members the app code uses; reaches no host, nothing starts it. */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
    public static SharedPreferences get(Context context) {
        return context.getSharedPreferences("umeng_general_config", Context.MODE_PRIVATE);
    }
}
