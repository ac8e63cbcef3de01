/*
 * Carries out a connect or disconnect request from one row of the device dialog; the list adapter
 * builds it with the row's device and whether that row was authenticated. run dispatches on kind:
 * 0 takes the brain (EEG) path and casts payload to CrimsonDevice, while any other value takes the
 * MIDI path and casts it to DeviceEntry, so kind and payload type must agree. Both paths do
 * nothing when the dialog's callbacks are null. Before connecting, each path stops its own scan
 * and clears the dialog's scanning flag for its tab.
 */
package app.scan;

import app.ui.ActivityRef;
import app.midi.BleMidiConnector;
import app.midi.BleMidiManager;
import app.midi.DeviceEntry;

import com.calrovo.musicbrain.MainActivity;

import device.CrimsonDevice;

public final class DeviceActionTask implements Runnable {
    /**
     * Selects the path in run: 0 for a brain device, any other value for MIDI.
     */
    public final int kind;

    public final DeviceManagerDialog owner;
    /**
     * Set from the row's authenticated flag when the task is built: true makes the click
     * disconnect, false makes it connect.
     */
    public final boolean disconnect;
    public final Object payload;

    public DeviceActionTask(DeviceManagerDialog owner, boolean disconnect, Object devOrEntry, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.disconnect = disconnect;
        this.payload = devOrEntry;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.runEeg();
                return;
            default:
                this.runMidi();
                return;
        }
    }

    /** Task kind=0: brain device toggle (disconnect if true, else connect). */
    private void runEeg() {
        DeviceManagerDialog dm = this.owner;
        CrimsonDevice dev = (CrimsonDevice) this.payload;

        ActivityRef caller = dm.callbacks;
        if (caller == null) return;

        MainActivity activity = caller.activity;
        if (this.disconnect) {
            activity.bleManager.disconnect();
        } else {
            // The BLE scan is stopped and tab 1's scanning indicator cleared before connect, so
            // the dialog no longer shows a scan while the connection starts.
            activity.bleManager.stopScan();
            activity.deviceDialog.setScanning(1, false);
            activity.bleManager.connect(activity, dev);
        }
    }

    /** Task kind=1: MIDI device toggle (disconnect if true, else connect). */
    private void runMidi() {
        DeviceManagerDialog dm = this.owner;
        DeviceEntry dev = (DeviceEntry) this.payload;

        ActivityRef caller = dm.callbacks;
        if (caller == null) return;

        MainActivity activity = caller.activity;
        if (this.disconnect) {
            BleMidiConnector connector = activity.midiManager;
            connector.reconnecting = false;
            connector.pendingAddress = null;
            connector.scanner.stopScan();
            BleMidiManager session = connector.scanner;
            if (session != null) {
                // Name and address are read before the session id is incremented and the ports
                // closed, so the state-2 update sent through the connector still names the device
                // that was dropped.
                String name = session.deviceName;
                String address = session.deviceAddress;
                session.sessionId += 1L;
                session.closePorts();
                session.connector.updateState(2, name, address, "已断开连接", null);
            }
        } else {
            // resetState and clearing tab 2's scanning indicator come before connect(dev), as on
            // the brain path.
            activity.midiManager.resetState();
            activity.deviceDialog.setScanning(2, false);
            activity.midiManager.connect(dev);
        }
    }
}
