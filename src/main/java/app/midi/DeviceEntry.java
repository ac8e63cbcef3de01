package app.midi;

import android.bluetooth.BluetoothDevice;

/** One BLE-MIDI device found by a scan; id is its address and priority its signal strength. */
public final class DeviceEntry {
    public final BluetoothDevice device;
    public final String name;
    public final String address;
    public final int rssi;
    public final String id;
    public final int priority;

    public DeviceEntry(BluetoothDevice device, String name, String address, int rssi) {
        this.device = device;
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        this.id = address;
        this.priority = rssi;
    }
}
