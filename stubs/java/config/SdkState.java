/* Stand-in for the analytics SDK (a service not rebuilt here): only the members the app code uses; reaches no host, nothing starts it. */
package config;

public class SdkState {
    public static String appKey = "";
    public static String cipherKey = "";
    public static final Object lock = new Object();
    public static boolean debugEnabled;
}
