/* Stand-in for the analytics SDK (a service not rebuilt here): only the members the app code uses; reaches no host, nothing starts it. */
package settings;

import android.content.Context;

import org.json.JSONObject;

public class LocalConfig {
    public static Context context;
    public JSONObject json;

    public void apply() {
    }
}
