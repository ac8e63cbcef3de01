/*
 * Applies either a MIDI state change or an EEG info and battery change to the device dialog,
 * chosen by kind; first and second must hold the types that kind expects, or the casts throw.
 */
package app.callbacks;

import app.scan.DeviceManagerDialog;
import app.ui.ActivityRef;
import info.ConnectionInfo;

/** Updates the device dialog: kind 1 the MIDI state and detail (with the drum's address), kind 2 the EEG device info and battery. */
public final class StateUpdateTask implements Runnable {
    public final ActivityRef ref;
    public final Object first;
    public final Object second;
    public final int kind;

    public StateUpdateTask(ActivityRef ref, Object first, Object second, int kind) {
        this.ref = ref;
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public void run() {
        DeviceManagerDialog dialog = ref.activity.deviceDialog;
        // An update that arrives before the dialog exists is dropped, not stored.
        if (dialog == null) {
            return;
        }
        if (kind == 1) {
            dialog.midiState = (Integer) first;
            dialog.customStatus = (String) second;
            dialog.connectedMidiAddress = ref.activity.midiManager.deviceId;
            dialog.refresh();
        } else {
            // Any kind other than 1 lands here: the dialog keeps its device, state and data
            // readiness and gets only new info and battery.
            dialog.bindDevice(dialog.device, dialog.connectionState, dialog.dataReady, (ConnectionInfo) first, (Integer) second);
        }
    }
}
