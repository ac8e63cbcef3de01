/* Stand-in for the analytics SDK (not rebuilt, reaches no host): only the members the app uses. */
package config;

public class SdkState {
    public static String appKey = "";
    public static String cipherKey = "";
    public static final Object lock = new Object();
    public static boolean debugEnabled;
}
