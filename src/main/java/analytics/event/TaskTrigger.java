/*
 * Marks the EventModule ready and, when its state is 1, dispatches any pending payload as event
 * 203. The sending flag keeps a second send from starting while one is in flight.
 */
package analytics.event;

import android.content.Context;

import core.AppContext;

public final class TaskTrigger {
    public final EventModule module;

    public TaskTrigger(EventModule module) {
        this.module = module;
    }

    public final void trigger() {
        this.module.getClass();
        EventModule.ready = true;
        // State -1 moves to 1 without sending, so the next call can send; any other state apart
        // from 1 only sets ready.
        if (EventModule.state != 1) {
            if (EventModule.state == -1) {
                EventModule.state = 1;
                return;
            }
            return;
        }
        Context context = AppContext.instance.context;
        if (context != null) {
            synchronized (EventModule.payloadLock) {
                if (EventModule.pendingPayload != null) {
                    // Only one pending payload is sent at a time.
                    synchronized (EventModule.sendLock) {
                        if (EventModule.sending) {
                            return;
                        }
                        EventModule.sending = true;
                    }
                    EventReporter.dispatch(context, 203, InstanceHolder.instance, EventModule.pendingPayload);
                } else {
                    // With no payload pending, the flag is cleared so a later payload can be sent.
                    synchronized (EventModule.sendLock) {
                        EventModule.sending = false;
                    }
                }
            }
            return;
        }
        // Without a context nothing can be dispatched, so the flag is cleared here too.
        synchronized (EventModule.sendLock) {
            EventModule.sending = false;
        }
    }
}
