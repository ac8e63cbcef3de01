/*
 * Click handler shared by the device dialog's controls, with mode fixed at construction choosing
 * the action. Modes 0 and 1 switch the listed tab to 1 (brain) or 2 (MIDI) and refresh. Mode 2
 * toggles scanning for the selected tab, and any other value stops both scans and dismisses the
 * dialog. The scan toggle keeps the two scans exclusive: it refuses to start one, with a status
 * message, while the other is running, and it starts nothing unless requestBluetoothReady returns
 * true. Actions that reach the activity go through the dialog's callbacks and are skipped when
 * that is null.
 */
package app.scan;

import android.view.View;

import app.ui.ActivityRef;
import app.ble.BleDeviceManager;
import app.midi.BleMidiConnector;

import com.calrovo.musicbrain.MainActivity;

public final class DeviceClickListener implements View.OnClickListener {
    public final int mode;
    public final DeviceManagerDialog owner;

    public DeviceClickListener(DeviceManagerDialog owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            // Tab switches: tab 1 lists EEG devices, tab 2 lists MIDI devices.
            case 0:
                owner.selectedTab = 1;
                owner.refresh();
                return;

            case 1:
                owner.selectedTab = 2;
                owner.refresh();
                return;

            // Scan button: stops the running scan of the current tab or starts a new one.
            case 2: {
                DeviceManagerDialog dm = this.owner;
                ActivityRef caller = dm.callbacks;
                if (caller == null) return;

                int tab = dm.selectedTab;
                // Tab 1 reads the scanning flag. Every other tab is treated as MIDI and reads
                // midiScanning.
                boolean isScanning = (tab == 1)
                        ? dm.scanning : dm.midiScanning;

                // Stopping: tab 1 stops the BLE scan and other tabs reset the MIDI manager. Either
                // way the dialog's flag for that tab is cleared directly, without reading the
                // managers back.
                if (isScanning) {
                    MainActivity activity = caller.activity;
                    if (tab == 1) {
                        activity.bleManager.stopScan();
                    } else {
                        activity.midiManager.resetState();
                    }
                    activity.deviceDialog.setScanning(tab, false);
                    return;
                }

                if (tab == 1) {
                    // For example, pressing scan on tab 1 while midiManager.scanning is true only
                    // sets a status text on tab 1 and starts nothing.
                    if (caller.activity.midiManager.scanning) {
                        caller.activity.deviceDialog.setStatus(tab, "电子鼓正在扫描，请先停止电子鼓扫描");
                    } else {
                        MainActivity activity = caller.activity;
                        if (BleDeviceManager.requestBluetoothReady(activity)) {
                            caller.activity.bleManager.startScan(false);
                            MainActivity current = caller.activity;
                            // The indicator is taken from bleManager.scanning after startScan
                            // returns, so if the scan did not start the flag stays false.
                            current.deviceDialog.setScanning(tab, current.bleManager.scanning.get());
                        }
                    }
                } else if (caller.activity.bleManager.scanning.get()) {
                    caller.activity.deviceDialog.setStatus(tab, "脑电设备正在扫描，请先停止脑电扫描");
                } else {
                    MainActivity activity = caller.activity;
                    if (BleDeviceManager.requestBluetoothReady(activity)) {
                        BleMidiConnector connector = caller.activity.midiManager;
                        // Any pending reconnect target is cleared before a fresh MIDI scan. Unlike
                        // the brain path, this branch does not set the dialog's scanning flag.
                        connector.reconnecting = false;
                        connector.pendingAddress = null;
                        connector.startScan();
                    }
                }
                return;
            }

            // Close: stop both scans and dismiss the dialog.
            default: {
                DeviceManagerDialog dm = this.owner;
                ActivityRef caller = dm.callbacks;
                // With null callbacks the scans are left alone, but the dialog is still dismissed.
                if (caller != null) {
                    MainActivity activity = caller.activity;
                    activity.bleManager.stopScan();
                    activity.midiManager.resetState();
                }
                dm.dismiss();
                return;
            }
        }
    }
}
