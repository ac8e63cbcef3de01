/* Stand-in for the analytics SDK (not rebuilt, reaches no host): only the members the app uses. */
package util;

public class DeviceInfo {
    public static String getUserAgent() {
        return System.getProperty("http.agent", "");
    }
}
