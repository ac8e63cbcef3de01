/* Stand-in for the analytics SDK (a service not rebuilt here): only the members the app code uses; reaches no host, nothing starts it. */
package util;

public class DeviceInfo {
    public static String getUserAgent() {
        return System.getProperty("http.agent", "");
    }
}
