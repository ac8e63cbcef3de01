/* Stand-in for the analytics SDK (not rebuilt, reaches no host): only the members the app uses. */
package app.messages;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import analytics.event.EventListener;
import analytics.event.EventReporter;

/** Hands message 256 (arg1 = event type, obj = payload) to the listener of its category. */
public class EventHandler extends Handler {
    public EventHandler(Looper looper, int variant) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != 256 || EventReporter.listeners == null) return;
        EventListener listener = (EventListener) EventReporter.listeners.get(msg.arg1 / 100);
        if (listener != null) listener.onEvent(msg.arg1, msg.obj);
    }
}
