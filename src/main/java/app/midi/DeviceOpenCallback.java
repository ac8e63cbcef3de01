/*
 * Receives the result of opening a MIDI device. If its session is still current, it stores the
 * device in the manager, opens every output port the device offers, connects them all to the
 * manager's MidiDataReceiver and reports the outcome through the connector. The list it fills is
 * the manager's own outputPorts, so closePorts releases what was opened here. Failures are
 * reported as state 5 with a code string, success as state 4 with the port count.
 */
package app.midi;

import android.media.midi.MidiDevice;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;

import java.util.ArrayList;

import util.ErrorLogger;

public final class DeviceOpenCallback implements MidiManager.OnDeviceOpenedListener {
    public final long sessionId;
    public final BleMidiManager manager;

    public DeviceOpenCallback(BleMidiManager manager, long sessionId) {
        this.manager = manager;
        this.sessionId = sessionId;
    }

    public void onDeviceOpened(MidiDevice midiDevice) {
        ArrayList ports = this.manager.outputPorts;
        // The session changed while the device was opening; release it.
        if (this.sessionId != manager.sessionId) {
            if (midiDevice != null) {
                try {
                    ErrorLogger.closeResource(midiDevice);
                }
                catch (Exception e) {}
            }
            return;
        }
        // A null device means the open failed, so there is nothing to close.
        if (midiDevice == null) {
            manager.connector.updateState(5, manager.deviceName, manager.deviceAddress, "\u7cfb\u7edf\u65e0\u6cd5\u6253\u5f00\u8be5 BLE-MIDI \u8bbe\u5907", "OPEN_FAILED");
            return;
        }
        try {
            // Stored before any port is opened, so closePorts also closes the device if a later
            // step fails.
            manager.openDevice = midiDevice;
            for (int i = 0; i < midiDevice.getInfo().getOutputPortCount(); ++i) {
                MidiOutputPort midiOutputPort = midiDevice.openOutputPort(i);
                // Null ports are skipped; a device with at least one usable port still connects.
                if (midiOutputPort == null) continue;
                ports.add(midiOutputPort);
            }
            // If no port opened, closePorts also closes the stored device before NO_OUTPUT_PORT is
            // reported.
            if (ports.isEmpty()) {
                manager.closePorts();
                manager.connector.updateState(5, manager.deviceName, manager.deviceAddress, "\u8bbe\u5907\u6ca1\u6709\u53ef\u8bfb\u53d6\u7684 MIDI \u8f93\u51fa\u7aef\u53e3", "NO_OUTPUT_PORT");
                return;
            }
            // All ports feed the same receiver, so hits from every port end up in one stream.
            for (Object port : ports) {
                ((MidiOutputPort) port).connect(manager.midiReceiver);
            }
            manager.connector.updateState(4, manager.deviceName, manager.deviceAddress, "\u5df2\u76d1\u542c " + String.valueOf(ports.size()) + " \u4e2a MIDI \u8f93\u51fa\u7aef\u53e3", null);
            return;
        }
        catch (Throwable throwable) {
            // Any exception while opening or connecting releases everything opened so far,
            // including ports that were already connected.
            manager.closePorts();
            manager.connector.updateState(5, manager.deviceName, manager.deviceAddress, "\u6253\u5f00 MIDI \u8f93\u51fa\u7aef\u53e3\u5931\u8d25", "OPEN_PORT_FAILED");
            return;
        }
    }
}
