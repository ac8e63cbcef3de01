/* Stand-in for a phone vendor's device-id service (absent here): only the members the app uses. */
package oaid;

import android.content.Context;
import android.database.ContentObserver;

/** Client of the vendor's id provider; this host has none, so it reports no support. */
public class IdentifierManager {
    public static IdentifierManager instance;
    public static Context context;
    public static String oaid;
    public static final Object lock = new Object();
    public static ContentObserver observer;

    public static IdentifierManager obtain(Context context) {
        if (instance == null) {
            IdentifierManager.context = context.getApplicationContext();
            instance = new IdentifierManager();
        }
        return instance;
    }

    public static boolean isSupported() {
        return false;
    }

    public static void updateId(int type, String id) {
        oaid = id;
    }

    public static void requestId(int type) {
    }
}
