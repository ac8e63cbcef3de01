/*
 * Connects one BluetoothDevice to its CrimsonDevice, with manager's callbacks driving each step.
 * initialize turns on notifications for the data characteristic. onDeviceReady marks the device
 * connected and requests every info string plus the battery level. onRead stores each answer, and
 * once all info strings have arrived the CrimsonDevice is initialized. Notifications go straight
 * to the native parser with the device's native handle.
 */
package device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import java.nio.charset.StandardCharsets;

import app.ble.BleDeviceManager;
import no.nordicsemi.android.ble.o_2;
import no.nordicsemi.android.ble.callback.FailCallback;
import tech.brainco.crimsonsdk.CrimsonNative;

/**
 * GATT client for one headset: writes packed commands, feeds notifications to the native parser,
 * reads the device-information strings and battery level into the device and its manager.
 */
public final class BleClient implements o_2.Manager {
    public final BluetoothDevice device;
    public final o_2 manager;
    public final CrimsonDevice crimsonDevice;
    /**
     * Counts info-string reads since the last onDeviceReady; reaching infoStrings.length, which is
     * 5, triggers crimsonDevice.initialize.
     */
    int infoRead;

    public BleClient(Context context, CrimsonDevice crimsonDevice, BluetoothDevice device) {
        // Stores the application context in SdkCore's static field, so the most recently built
        // client's context is the one kept.
        SdkCore.appContext = context.getApplicationContext();
        this.crimsonDevice = crimsonDevice;
        this.device = device;
        this.manager = new o_2(context, this);
    }

    public void send(byte[] data, int msgId) {
        SdkCore.log(1, "CrimsonDevice", "send msgId=" + msgId);
        // msgId is used only for the log line; the packed bytes go to the command characteristic
        // of the primary service.
        manager.write(ServiceUuids.primaryService, ServiceUuids.command, data);
    }

    public void cancelPending() {
        manager.emptyTasks(FailCallback.REASON_CANCELLED);
    }

    @Override
    public void log(int priority, String message) {
        Log.println(priority, "BleClient", message);
    }

    @Override
    public boolean isRequiredServiceSupported(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(ServiceUuids.primaryService);
        return service != null && service.getCharacteristic(ServiceUuids.command) != null
                && service.getCharacteristic(ServiceUuids.data) != null;
    }

    @Override
    public void initialize() {
        manager.enableNotifications(ServiceUuids.primaryService, ServiceUuids.data);
    }

    @Override
    public void onDeviceReady() {
        crimsonDevice.setConnectivity(1);
        // Reset before the reads are issued, so a reconnection counts its five answers afresh.
        infoRead = 0;
        for (java.util.UUID uuid : ServiceUuids.infoStrings) {
            manager.read(ServiceUuids.deviceInfo, uuid);
        }
        manager.read(ServiceUuids.battery, ServiceUuids.batteryLevel);
    }

    @Override
    public void onDeviceDisconnected() {
        crimsonDevice.setConnectivity(3);
    }

    @Override
    public void onNotification(byte[] value) {
        CrimsonNative.cmsn_did_receive_data(crimsonDevice.nativeHandle, value);
    }

    @Override
    public void onRead(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (ServiceUuids.batteryLevel.equals(characteristic.getUuid())) {
            BleDeviceManager deviceManager = crimsonDevice.deviceManager.manager;
            // Masking with 0xFF reads the first byte as unsigned, so a byte of -1 becomes 255; an
            // empty value throws here.
            deviceManager.batteryLevel = value[0] & 0xFF;
            deviceManager.broadcastDeviceInfo();
            return;
        }
        // The UUID's position in infoStrings picks the target field, for example index 0 goes to
        // appId and 4 to firmwareVersion. An unknown UUID gives -1 and returns without counting.
        int index = java.util.Arrays.asList(ServiceUuids.infoStrings).indexOf(characteristic.getUuid());
        String text = new String(value, StandardCharsets.UTF_8);
        switch (index) {
            case 0: crimsonDevice.appId = text; break;
            case 1: crimsonDevice.appSecret = text; break;
            case 2: crimsonDevice.clientId = text; break;
            case 3: crimsonDevice.clientSecret = text; break;
            case 4: crimsonDevice.firmwareVersion = text; break;
            default: return;
        }
        // A repeated read of the same characteristic counts again, so the count can reach five
        // before every distinct string has arrived. Later reads push it past five without
        // initializing again.
        if (++infoRead == ServiceUuids.infoStrings.length) {
            crimsonDevice.initialize();
        }
    }
}
