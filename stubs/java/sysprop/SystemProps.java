/* Stand-in for the analytics SDK (not rebuilt, reaches no host): only the members the app uses. */
package sysprop;

public class SystemProps {
    /** A system property, or null. */
    public static String get(String key) {
        try {
            return (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, key);
        } catch (Throwable e) {
            return null;
        }
    }
}
