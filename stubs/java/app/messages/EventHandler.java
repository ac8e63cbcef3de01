/* Stand-in for the analytics SDK (a service not rebuilt here): only the members the app code uses; reaches no host, nothing starts it. */
package app.messages;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import analytics.event.EventListener;
import analytics.event.EventReporter;

/** Hands message 256 (arg1 = event type, obj = payload) to the listener of its category. */
public class EventHandler extends Handler {
    public final int variant;

    public EventHandler(Looper looper, int variant) {
        super(looper);
        this.variant = variant;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != 256 || EventReporter.listeners == null) return;
        EventListener listener = (EventListener) EventReporter.listeners.get(msg.arg1 / 100);
        if (listener != null) listener.onEvent(msg.arg1, msg.obj);
    }
}
