/*
 * Holds the shared state of one BLE-MIDI connection: the Bluetooth and MIDI system services, the
 * open MidiDevice with its output ports, a scanning flag and a session counter. Scan results reach
 * notifyScanResult through BleScanCallback, which posts each found device to the handler as a
 * DeviceEntry. DeviceOpenCallback fills in the opened device, and DeviceStateCallback tears it
 * down when the device is removed. closePorts and stopScan are the release paths, and the
 * receiver, scan and device callbacks are created once per manager, so the scanner is stopped with
 * the same callback instance it was given.
 */
package app.midi;

import app.tasks.DevicesUpdateTask;

import compat.ApiCompat;

import shared.DispatchRunnable;

import util.ErrorLogger;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.media.midi.MidiDevice;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayList;
import java.util.UUID;

public final class BleMidiManager {
    public static final UUID SERVICE_UUID = UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");
    public final DispatchRunnable scanTimeout;
    public final MidiManager midiManager;
    public final BluetoothManager bluetoothManager;
    public final Handler handler;
    public final BleMidiConnector connector;
    public final ArrayList outputPorts = new ArrayList();
    public String deviceAddress;
    public String deviceName;
    public boolean scanning = false;
    public MidiDevice openDevice;
    /**
     * Generation counter: a DeviceOpenCallback keeps the value it was created with and closes its
     * device if this has changed, as it does when DeviceStateCallback handles a removal.
     */
    public long sessionId;
    public final MidiDataReceiver midiReceiver = new MidiDataReceiver(this);
    public final BleScanCallback scanCallback = new BleScanCallback(this);
    public final DeviceStateCallback deviceCallback = new DeviceStateCallback(this);

    public BleMidiManager(Context context, Handler uiHandler, BleMidiConnector bleMidiConnector) {
        // The services below are looked up through the application context rather than the
        // caller's context.
        context = context.getApplicationContext();
        this.handler = uiHandler;
        this.connector = bleMidiConnector;
        this.scanTimeout = new DispatchRunnable(12, this);
        this.bluetoothManager = context.getSystemService(BluetoothManager.class);
        this.midiManager = context.getSystemService(MidiManager.class);
        // Without a MIDI service no device callback is registered, so removals of the open device
        // go unnoticed.
        if (this.midiManager != null) {
            // From API 33 the device callback is registered with the main executor through
            // ApiCompat; older releases take the handler instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ApiCompat.registerDeviceCallback(this.midiManager, context.getMainExecutor(), this.deviceCallback);
            } else {
                this.midiManager.registerDeviceCallback(this.deviceCallback, uiHandler);
            }
        }
    }

    /**
     * Names are chosen in this order: the name advertised in the scan record, then the device's
     * Bluetooth name, then a fixed fallback label. Reading the Bluetooth name can throw
     * SecurityException without permission, and that is treated as no name. The entry is posted to
     * the handler rather than handled in place, so the device list is updated on the handler's
     * thread.
     */
    public static void notifyScanResult(BleMidiManager bleMidiManager, ScanResult scanResult) {
        String bluetoothName;
        if (scanResult == null || scanResult.getDevice() == null) {
            return;
        }
        String deviceName = scanResult.getScanRecord() != null ? scanResult.getScanRecord().getDeviceName() : null;
        try {
            bluetoothName = scanResult.getDevice().getName();
        }
        catch (SecurityException securityException) {
            bluetoothName = null;
        }
        if (deviceName == null || deviceName.isEmpty()) {
            deviceName = bluetoothName == null || bluetoothName.isEmpty() ? "\u672a\u547d\u540d BLE-MIDI" : bluetoothName;
        }
        DeviceEntry entry = new DeviceEntry(scanResult.getDevice(), deviceName, scanResult.getDevice().getAddress(), scanResult.getRssi());
        bleMidiManager.handler.post(new DevicesUpdateTask(bleMidiManager, 12, entry));
    }

    /**
     * Each close is wrapped on its own, so one failing port does not keep the others or the device
     * from being released. Afterwards the port list is empty and openDevice is null, whatever
     * failed.
     */
    public final void closePorts() {
        ArrayList ports = this.outputPorts;
        for (int i = 0, size = ports.size(); i < size; ++i) {
            MidiOutputPort port = (MidiOutputPort) ports.get(i);
            if (port == null) continue;
            try {
                ErrorLogger.closeResource(port);
            }
            catch (Exception exception) {}
        }
        this.outputPorts.clear();
        MidiDevice device = this.openDevice;
        if (device != null) {
            try {
                ErrorLogger.closeResource(device);
            }
            catch (Exception exception) {}
        }
        this.openDevice = null;
    }

    public final void stopScan() {
        // Does nothing unless a scan is marked running, so repeated calls have no effect.
        if (this.scanning) {
            this.scanning = false;
            // Cancels the pending timeout so it cannot fire after the scan was stopped.
            handler.removeCallbacks(this.scanTimeout);
            BluetoothManager bluetoothManager = this.bluetoothManager;
            if (bluetoothManager != null && bluetoothManager.getAdapter() != null && this.bluetoothManager.getAdapter().getBluetoothLeScanner() != null) {
                // A SecurityException from stopping the scan is ignored; the flag is already
                // cleared.
                try {
                    this.bluetoothManager.getAdapter().getBluetoothLeScanner().stopScan(this.scanCallback);
                }
                catch (SecurityException securityException) {}
            }
        }
    }
}
