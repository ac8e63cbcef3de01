/* Stand-in for the analytics SDK (not rebuilt, reaches no host): only the members the app uses. */
package analytics.event;

import java.util.HashMap;

public class ConfigLookup {
    public static final HashMap<String, String> keyMap = new HashMap<>();

    public static String lookup(String key) {
        String name = keyMap.get(key);
        return name != null ? name : key;
    }
}
