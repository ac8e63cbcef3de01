/*
 * Returns the Bluetooth state as a JSONObject: the headset manager's own JSON when there is a
 * manager, or else the adapter and permission state read from the context.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import device.DeviceSupport;

import org.json.JSONException;
import org.json.JSONObject;

/** Builds the Bluetooth-state snapshot: from the headset manager, or from the context when there is none. */
public final class BluetoothStateResolver {
    private BluetoothStateResolver() {
    }

    public static Object resolve(BleDeviceManager manager, Context context) throws JSONException {
        if (manager != null) {
            // Parses the manager's string, so malformed JSON throws a JSONException to the caller.
            return new JSONObject(manager.getBluetoothStateJson());
        }
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing BluetoothManager or adapter yields false for both bleSupported and
        // bluetoothEnabled instead of an exception.
        BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        return new JSONObject().put("bleSupported", adapter != null)
                .put("bluetoothEnabled", adapter != null && adapter.isEnabled())
                .put("permissionsGranted", DeviceSupport.hasBluetoothPermissions(context));
    }
}
