/* Stand-in for a phone vendor's device-id service (not on this host): only the members the app code uses; nothing starts it. */
package oaid;

import android.database.ContentObserver;
import android.os.Handler;

public class IdentifierObserver extends ContentObserver {
    public IdentifierManager manager;
    public int identifierType;

    public IdentifierObserver(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
        IdentifierManager.requestId(identifierType);
    }
}
