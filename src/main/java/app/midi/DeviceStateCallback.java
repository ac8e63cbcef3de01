/*
 * Watches MIDI device removals and, when the removed device is the manager's open one, ends the
 * session, closes it and reports the disconnect as state 2 with code DEVICE_DISCONNECTED. Status
 * changes are ignored.
 */
package app.midi;

import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceStatus;
import android.media.midi.MidiManager;

public final class DeviceStateCallback extends MidiManager.DeviceCallback {
    public final BleMidiManager owner;

    public DeviceStateCallback(BleMidiManager owner) {
        this.owner = owner;
    }

    public void onDeviceRemoved(MidiDeviceInfo midiDeviceInfo) {
        MidiDevice midiDevice = this.owner.openDevice;
        // Devices are matched by their MidiDeviceInfo id.
        if (midiDevice != null && midiDevice.getInfo().getId() == midiDeviceInfo.getId()) {
            String remoteAddress = this.owner.deviceAddress;
            String deviceName = this.owner.deviceName;
            BleMidiManager bleMidiManager = this.owner;
            // Bumping sessionId before closing makes any open still in progress close its device
            // when DeviceOpenCallback runs.
            bleMidiManager.sessionId = bleMidiManager.sessionId + 1L;
            bleMidiManager.closePorts();
            this.owner.connector.updateState(2, deviceName, remoteAddress, "\u8bbe\u5907\u8fde\u63a5\u5df2\u65ad\u5f00", "DEVICE_DISCONNECTED");
        }
    }

    public void onDeviceStatusChanged(MidiDeviceStatus midiDeviceStatus) {
    }
}
