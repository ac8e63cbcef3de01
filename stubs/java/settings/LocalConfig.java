/* Stand-in for the analytics SDK (not rebuilt, reaches no host): only the members the app uses. */
package settings;

import android.content.Context;

import org.json.JSONObject;

public class LocalConfig {
    public static Context context;
    public JSONObject json;

    public void apply() {
    }
}
