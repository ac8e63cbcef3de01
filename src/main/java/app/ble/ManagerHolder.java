/*
 * Turns SDK scan callbacks into BleDeviceManager state on its main handler. Each batch of scan
 * results replaces the manager's device list, reuses existing CrimsonDevice objects by MAC, and is
 * broadcast. If the manager is waiting for a target MAC, the first batch that contains it ends the
 * wait and connects. Bluetooth state changes go through the same handler.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;

import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import device.CrimsonDevice;
import device.SdkCore;
import protocol.Message;
import protocol.MessageType;
import scan.BleScanResult;

/**
 * The manager's listener for the SDK: found devices become the manager's scan results (one
 * CrimsonDevice per MAC), and a scan with a target connects when it finds the last MAC.
 */
public final class ManagerHolder {
    public final BleDeviceManager manager;

    public ManagerHolder(BleDeviceManager manager) {
        this.manager = manager;
    }

    public void onFoundDevices(List<BleScanResult> results) {
        // Posting moves the work onto the manager's handler, so scanResults and the connection
        // state are changed on one thread.
        manager.mainHandler.post(() -> update(results));
    }

    private CrimsonDevice known(String mac) {
        // Reusing the connected device or an earlier scan entry keeps its state across batches;
        // only an unseen MAC gets a new object, which starts with connectivityState 3.
        if (mac.equals(BleDeviceManager.getDeviceMac(manager.device))) return manager.device;
        for (Object o : manager.scanResults) {
            if (mac.equals(BleDeviceManager.getDeviceMac((CrimsonDevice) o))) return (CrimsonDevice) o;
        }
        CrimsonDevice found = new CrimsonDevice();
        found.connectivityState = 3;
        return found;
    }

    private void update(List<BleScanResult> results) {
        // A batch posted just before the scan stopped is dropped here.
        if (!manager.scanning.get()) {
            return;
        }
        ArrayList<CrimsonDevice> devices = new ArrayList<>();
        for (BleScanResult r : results) {
            CrimsonDevice d = known(r.device.getAddress());
            d.bluetoothDevice = r.device;
            d.scanner = r.scanRecord;
            devices.add(d);
        }
        // The list is replaced, not merged, so a device missing from the latest batch drops out of
        // it.
        manager.scanResults.clear();
        manager.scanResults.addAll(devices);
        manager.broadcastDeviceList();
        String target = manager.lastMac;
        if (manager.hasTarget.get() && target != null) {
            for (CrimsonDevice d : devices) {
                if (target.equals(BleDeviceManager.getDeviceMac(d))) {
                    // Cleared before connecting, so a later batch with the same MAC does not
                    // connect again.
                    manager.hasTarget.set(false);
                    manager.connect(manager.activityContext != null ? manager.activityContext : manager.appContext, d);
                    return;
                }
            }
        }
    }

    /** Bluetooth off ends the scan; either way the page gets the new Bluetooth state. */
    public void onBluetoothStateChanged(int state) {
        manager.mainHandler.post(() -> {
            if (state == BluetoothAdapter.STATE_OFF) {
                manager.scanning.set(false);
                SdkCore.clearScanState();
            }
            if (manager.broadcaster != null) {
                manager.broadcaster.send(new Message(MessageType.BLUETOOTH_STATE, JsonParser.parseString(manager.getBluetoothStateJson())));
            }
        });
    }
}
