package no.nordicsemi.android.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import java.util.function.Predicate;

/** Stand-in for the Nordic BLE library's Request internals: one queued GATT operation. */
public class x_2 {
    public boolean finished;
    final Predicate<BluetoothGatt> op;

    public x_2(Predicate<BluetoothGatt> op) {
        this.op = op;
    }

    /** The request ends with the given status. */
    public void notifyFail(BluetoothDevice device, int status) {
        // Calls no fail callback, unlike the library's Request.
        finished = true;
    }
}
