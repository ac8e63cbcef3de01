/* Stand-in for the analytics SDK (a service not rebuilt here): only the members the app code uses; reaches no host, nothing starts it. */
package analytics.event;

import java.util.HashMap;

public class ConfigLookup {
    public static final HashMap<String, String> keyMap = new HashMap<>();

    public static String lookup(String key) {
        String name = keyMap.get(key);
        return name != null ? name : key;
    }
}
