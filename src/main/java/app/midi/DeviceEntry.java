/*
 * Immutable record of one scan hit; the MIDI connector stores entries by address, so a later hit
 * for the same address replaces this one.
 */
package app.midi;

import android.bluetooth.BluetoothDevice;

/** One BLE-MIDI device found by a scan. */
public final class DeviceEntry {
    public final BluetoothDevice device;
    public final String name;
    public final String address;
    public final int rssi;

    public DeviceEntry(BluetoothDevice device, String name, String address, int rssi) {
        this.device = device;
        this.name = name;
        this.address = address;
        this.rssi = rssi;
    }
}
