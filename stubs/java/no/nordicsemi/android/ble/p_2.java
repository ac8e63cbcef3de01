package no.nordicsemi.android.ble;

import android.bluetooth.BluetoothDevice;

/** Stand-in for the Nordic BLE library's ConnectRequest internals: retries, delay in ms between them. */
public class p_2 extends A_2 {
    public final BluetoothDevice device;
    public int retries;
    public int delay;

    public p_2(BluetoothDevice device) {
        this.device = device;
    }
}
