/* Stand-in for a phone vendor's device-id service (absent here): only the members the app uses. */
package common;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Waits for the bound service's binder. */
public class BinderConnection implements ServiceConnection {
    public final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<>(1);

    public BinderConnection(int variant) {
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        binders.offer(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    public IBinder getBinder() throws InterruptedException {
        IBinder binder = binders.poll(10, TimeUnit.SECONDS);
        if (binder == null) throw new IllegalStateException("service not connected");
        return binder;
    }
}
