/*
 * Cancel handler for the device dialog that stops the BLE scan and resets the MIDI manager, and
 * does nothing when callbacks is null. Unlike the close button, it does not call dismiss itself.
 */
package app.scan;

import android.content.DialogInterface;

import app.ui.ActivityRef;

import com.calrovo.musicbrain.MainActivity;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final DeviceManagerDialog dialog;

    public DialogCancelListener(DeviceManagerDialog owner) {
        this.dialog = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        DeviceManagerDialog dm = this.dialog;
        ActivityRef caller = dm.callbacks;
        if (caller != null) {
            MainActivity activity = caller.activity;
            activity.bleManager.stopScan();
            activity.midiManager.resetState();
        }
    }
}
