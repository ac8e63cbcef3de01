package no.nordicsemi.android.ble;

import android.bluetooth.BluetoothDevice;

/** Stand-in for the Nordic BLE library's ConnectRequest internals: n retries, o ms between them. */
public class p_2 extends A_2 {
    public final BluetoothDevice device;
    public int n;
    public int o;

    public p_2(BluetoothDevice device) {
        this.device = device;
    }
}
