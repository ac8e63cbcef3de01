/* Stand-in for the analytics SDK (not rebuilt, reaches no host): only the members the app uses. */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
    public static SharedPreferences get(Context context) {
        return context.getSharedPreferences("umeng_general_config", Context.MODE_PRIVATE);
    }
}
