/*
 * Delivers one payload when run, and kind decides both how owner is cast and where the payload
 * goes. An owner or payload of the wrong type for its kind throws a ClassCastException, and
 * unknown kinds do nothing.
 */
package app.tasks;

import app.ble.BleDeviceManager;
import app.midi.BleMidiConnector;
import app.midi.BleMidiManager;
import app.midi.DeviceEntry;
import app.scan.DeviceManagerDialog;
import app.ui.ActivityRef;

import device.BrainwaveData;
import device.CrimsonDevice;

import java.util.List;

import protocol.Message;
import protocol.MessageType;

/**
 * A runnable that hands a payload to its owner, by kind: 2 the MIDI device list to the dialog,
 * 12 a scanned MIDI device to the connector, 14 band powers and 15 IMU data from a headset.
 */
public final class DevicesUpdateTask implements Runnable {

    public final Object owner;
    public final int kind;
    public final Object payload;

    public DevicesUpdateTask(Object owner, int kind, Object payload) {
        this.owner = owner;
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2: {
                // UI: MIDI device list to the dialog
                DeviceManagerDialog dialog = ((ActivityRef) owner).activity.deviceDialog;
                // With no dialog yet, the list is dropped, not kept for later.
                if (dialog != null) {
                    dialog.midiDevices = (List) payload;
                    dialog.refresh();
                }
                break;
            }
            case 12: {
                // MIDI: scanned device to the connector; a pending reconnect target found connects
                BleMidiConnector connector = ((BleMidiManager) owner).connector;
                DeviceEntry entry = (DeviceEntry) payload;
                // Entries are keyed by address, so repeat hits for one device replace its entry
                // instead of adding another; listeners are notified on every hit.
                connector.devices.put(entry.address, entry);
                connector.notifyDevices();
                // Only the address a reconnect is waiting for triggers a connect, and only while
                // reconnecting is set.
                if (connector.reconnecting && entry.address.equals(connector.pendingAddress)) {
                    connector.connect(entry);
                }
                break;
            }
            case 14: {
                // EEG: band powers to the page and to a running recording
                BleDeviceManager manager = ((CrimsonDevice) owner).deviceManager.manager;
                if (manager.eegRecorder != null) {
                    manager.eegRecorder.record(new Message(MessageType.BRAINWAVE, payload));
                }
                if (manager.bridge != null) {
                    // The payload must be BrainwaveData here, while the recorder takes it as a
                    // plain message body.
                    manager.bridge.writeBrainwave((BrainwaveData) payload);
                }
                break;
            }
            case 15: {
                // EEG: IMU data to the page
                BleDeviceManager manager = ((CrimsonDevice) owner).deviceManager.manager;
                // IMU data goes only to the recorder; there is no bridge write for it.
                if (manager.eegRecorder != null) {
                    manager.eegRecorder.record(new Message(MessageType.IMU, payload));
                }
                break;
            }
            default:
                break;
        }
    }
}
