/* Stand-in for a phone vendor's device-id service (absent here): only the members the app uses. */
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
