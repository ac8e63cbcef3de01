/* Stand-in for the analytics SDK (not rebuilt, reaches no host): only the members the app uses. */
package keys;

public class KeyManager {
    public static final KeyManager instance = new KeyManager();
    public static String officialKey;
    public static String primaryKey;
    public static String backupKey;
    public static String prefsName = "umeng_keys";

    public static KeyManager getInstance() {
        return instance;
    }

    public static String deriveKey(String seed) {
        return seed;
    }
}
