/*
 * Tracks one BLE-MIDI connection and the list of discovered devices, and pushes every change to an
 * optional UI listener and an optional status observer. startScan and connect first check platform
 * support, permissions and whether Bluetooth is on, then drive the BleMidiManager held in scanner
 * by reading and setting its fields directly. updateState is the central setter for the volatile
 * status fields: it resets the parser when connecting, saves the device id once connected, clears
 * the selection on a clean disconnect and then notifies. listener and statusObserver are copied
 * into a local before each use, so clearing them from another thread cannot cause a null
 * dereference mid-call.
 */
package app.midi;

import app.ble.SortComparator;
import app.ble.UpdateHelper;
import app.callbacks.StateUpdateTask;
import androidx.core.content.ContextCompat;
import app.tasks.DevicesUpdateTask;
import app.ui.ActivityRef;
import app.ui.ScanningNotifier;
import app.websocket.EegWebSocketHub;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.midi.MidiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public final class BleMidiConnector {
    public final Context context;
    public final BleMidiManager scanner;
    public final MidiParser parser = new MidiParser();
    public final LinkedHashMap<String, DeviceEntry> devices = new LinkedHashMap<String, DeviceEntry>();

    // 1 unsupported, 2 disconnected, 3 connecting, 4 connected, 5 error
    public volatile int state;
    public volatile String deviceName;
    public volatile String deviceId;
    public volatile String detail;
    public volatile String errorCode;
    public volatile boolean scanning;
    public volatile ActivityRef listener;
    public volatile EegWebSocketHub statusObserver;

    /**
     * Device chosen by connect; getDevices keeps listing it after it drops out of devices, and
     * updateState clears it only on a clean disconnect (state 2 with no error code).
     */
    public DeviceEntry selectedDevice;
    public long lastEventTime;
    /**
     * pendingAddress and reconnecting are cleared by connect, resetState and handleDisconnect;
     * handleDisconnect reads reconnecting first to decide whether to report that the last
     * connected drum was not found.
     */
    public String pendingAddress;
    public boolean reconnecting;

    /**
     * Only a device with both the MIDI and BLE system features and a Bluetooth adapter gets state
     * 2 and a manager; otherwise state is 1 and scanner stays null, which every later entry point
     * checks first.
     */
    public BleMidiConnector(Context context) {
        // The application context is kept, so the connector does not hold on to an activity.
        this.context = context.getApplicationContext();
        PackageManager pm = this.context.getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_MIDI)
                && pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            BluetoothManager manager = this.context.getSystemService(BluetoothManager.class);
            if (manager != null && manager.getAdapter() != null) {
                state = 2;
                scanner = new BleMidiManager(this.context, new Handler(Looper.getMainLooper()), this);
                return;
            }
        }
        state = 1;
        scanner = null;
        detail = "当前设备不支持系统 MIDI";
        errorCode = "MIDI_NOT_SUPPORTED";
    }

    /**
     * Returns this object's scanning flag. A failed precheck only sets the error through setError
     * and returns false without changing state, while a failed scan start goes through
     * handleDisconnect, which clears scanning.
     */
    public final boolean startScan() {
        if (scanner == null) {
            setError("MIDI_NOT_SUPPORTED", "当前设备不支持系统 MIDI");
            return false;
        }
        if (!hasPermissions()) {
            setError("PERMISSION_DENIED", "蓝牙权限未授予");
            return false;
        }
        if (!isBluetoothEnabled()) {
            setError("BT_DISABLED", "请开启蓝牙后重试");
            return false;
        }
        BleMidiManager manager = scanner;
        // Any running scan is stopped before a new one is configured.
        manager.stopScan();
        BluetoothManager bluetoothManager = manager.bluetoothManager;
        if (bluetoothManager != null && bluetoothManager.getAdapter() != null
                && manager.bluetoothManager.getAdapter().getBluetoothLeScanner() != null) {
            // Only devices advertising the BLE-MIDI service are reported
            ScanFilter filter = new ScanFilter.Builder()
                    .setServiceUuid(new ParcelUuid(BleMidiManager.SERVICE_UUID)).build();
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            manager.scanning = true;
            BleMidiConnector connector = manager.connector;
            connector.scanning = true;
            // The list is emptied before scanning so it holds only results from this scan, and the
            // UI is sent the empty list and the new scanning flag before any result arrives.
            connector.devices.clear();
            connector.notifyDevices();
            connector.notifyConnected();
            try {
                manager.bluetoothManager.getAdapter().getBluetoothLeScanner()
                        .startScan(Collections.singletonList(filter), settings, manager.scanCallback);
                // Schedules the manager's scan timeout 12000 ms (12 seconds) after the scan
                // starts.
                manager.handler.postDelayed(manager.scanTimeout, 12000L);
            } catch (SecurityException e) {
                manager.scanning = false;
                manager.connector.handleDisconnect("PERMISSION_DENIED", "蓝牙权限未授予");
            } catch (Throwable e) {
                manager.scanning = false;
                manager.connector.handleDisconnect("SCAN_FAILED", "无法启动 BLE-MIDI 扫描");
            }
        } else {
            manager.connector.handleDisconnect("BT_DISABLED", "蓝牙不可用或尚未开启");
        }
        return scanning;
    }

    /**
     * The entry must still be in devices from a scan; each precheck failure only sets an error and
     * leaves state, selection and any open ports untouched.
     */
    public final void connect(DeviceEntry entry) {
        reconnecting = false;
        pendingAddress = null;
        BleMidiManager manager = scanner;
        if (manager == null) {
            setError("MIDI_NOT_SUPPORTED", "当前设备不支持系统 MIDI");
            return;
        }
        if (!hasPermissions()) {
            setError("PERMISSION_DENIED", "蓝牙权限未授予");
            return;
        }
        if (!isBluetoothEnabled()) {
            setError("BT_DISABLED", "请开启蓝牙后重试");
            return;
        }
        if (!devices.containsKey(entry.address)) {
            setError("DEVICE_NOT_FOUND", "设备已离开扫描列表，请重新扫描");
            return;
        }
        // Clearing the parser and event time keeps a half-received message from the previous
        // device from being completed with bytes from the new one.
        parser.reset();
        lastEventTime = 0L;
        selectedDevice = entry;
        resetState();
        manager.stopScan();
        manager.closePorts();
        // Each attempt gets a new number that is handed to its open callback
        long attempt = ++manager.sessionId;
        manager.deviceName = entry.name;
        manager.deviceAddress = entry.address;
        manager.connector.updateState(3, entry.name, entry.address, "正在建立 BLE-MIDI 连接", null);
        MidiManager midiManager = manager.midiManager;
        // With no system MIDI service the attempt ends in state 5, keeping the name and address
        // just stored on the manager.
        if (midiManager == null) {
            manager.connector.updateState(5, manager.deviceName, manager.deviceAddress,
                    "系统 MIDI 服务不可用", "MIDI_NOT_SUPPORTED");
            return;
        }
        try {
            // Opening is asynchronous: the outcome arrives later through DeviceOpenCallback on
            // manager.handler, so state stays 3 when this method returns unless the call throws.
            midiManager.openBluetoothDevice(entry.device, new DeviceOpenCallback(manager, attempt), manager.handler);
        } catch (SecurityException e) {
            manager.connector.updateState(5, manager.deviceName, manager.deviceAddress,
                    "蓝牙权限未授予", "PERMISSION_DENIED");
        } catch (Throwable e) {
            manager.connector.updateState(5, manager.deviceName, manager.deviceAddress,
                    "系统无法打开该 BLE-MIDI 设备", "OPEN_FAILED");
        }
    }

    /**
     * Builds a sorted copy, so callers can use it without touching the live map. A selected device
     * that has left the scan results is appended, so the connected drum still shows after a new
     * scan clears devices.
     */
    public final ArrayList<DeviceEntry> getDevices() {
        ArrayList<DeviceEntry> list = new ArrayList<DeviceEntry>(devices.values());
        DeviceEntry selected = selectedDevice;
        if (selected != null && !devices.containsKey(selected.address)) {
            list.add(selectedDevice);
        }
        Collections.sort(list, new SortComparator(1, this));
        return list;
    }

    public final JSONObject getStatusJson() {
        JSONObject json = new JSONObject();
        try {
            // state is read once into a local, so the state name and the connected flag come from
            // the same value even if another thread changes state meanwhile.
            int state = this.state;
            boolean connected = state == 4;
            json.put("supported", scanner != null);
            json.put("permissionsGranted", hasPermissions());
            String stateName;
            switch (state) {
                case 1:
                    stateName = "UNSUPPORTED";
                    break;
                case 2:
                    stateName = "DISCONNECTED";
                    break;
                case 3:
                    stateName = "CONNECTING";
                    break;
                case 4:
                    stateName = "CONNECTED";
                    break;
                case 5:
                    stateName = "ERROR";
                    break;
                default:
                    throw null;
            }
            json.put("state", stateName);
            json.put("connected", connected);
            // dataReady mirrors connected; both are true only in state 4.
            json.put("dataReady", connected);
            // Null fields are written as JSONObject.NULL, so every key is present in the output.
            json.put("name", deviceName == null ? JSONObject.NULL : deviceName);
            json.put("deviceId", deviceId == null ? JSONObject.NULL : deviceId);
            json.put("errorCode", errorCode == null ? JSONObject.NULL : errorCode);
            json.put("detail", detail == null ? JSONObject.NULL : detail);
        } catch (Throwable ignored) {
        }
        return json;
    }

    /**
     * All five fields are replaced, not merged, so passing null clears the old value.
     * Notifications follow the assignments, so listeners read the new values. Example:
     * updateState(2, name, id, detail, null) also drops selectedDevice, while the same call with
     * an error code keeps it listed.
     */
    public final void updateState(int newState, String newDeviceName, String newDeviceId, String newDetail, String newErrorCode) {
        state = newState;
        deviceName = newDeviceName;
        deviceId = newDeviceId;
        detail = newDetail;
        errorCode = newErrorCode;
        if (newState == 3) {
            parser.reset();
            lastEventTime = 0;
        }
        if (newState == 4 && newDeviceId != null) {
            // Only a successful connection with a known id is stored under the
            // "last_midi_drum_address" key.
            UpdateHelper.saveAddress(context, "last_midi_drum_address", newDeviceId, "MIDI drum");
        }
        if (newState == 2 && newErrorCode == null) {
            selectedDevice = null;
        }
        ActivityRef activityRef = listener;
        if (activityRef != null) {
            // The task is given the current state and detail fields rather than the arguments, so
            // a concurrent update can be reflected instead.
            activityRef.activity.runOnUiThread(new StateUpdateTask(activityRef, state, detail, 1));
        }
        notifyDevices();
        EegWebSocketHub observer = statusObserver;
        if (observer != null) {
            observer.broadcastStatus();
        }
        // An error dialog is shown only when there is an error code and a UI listener.
        if (newErrorCode != null && activityRef != null) {
            activityRef.showError(newErrorCode, newDetail);
        }
    }

    /**
     * The list is built on the calling thread and only the delivery is posted to the UI thread.
     */
    public final void notifyDevices() {
        ActivityRef activityRef = listener;
        if (activityRef != null) {
            ArrayList<DeviceEntry> list = getDevices();
            activityRef.activity.runOnUiThread(new DevicesUpdateTask(activityRef, 2, list));
        }
    }

    /**
     * Ends any scan or pending reconnect. The error path is taken only when both code and detail
     * are non-null; otherwise, if a reconnect was pending, only detail and errorCode change and
     * state stays as it was.
     */
    public final void handleDisconnect(String newErrorCode, String newDetail) {
        boolean hadPendingSwitch = reconnecting;
        reconnecting = false;
        pendingAddress = null;
        scanning = false;
        notifyConnected();
        if (newErrorCode != null && newDetail != null) {
            setError(newErrorCode, newDetail);
            return;
        }
        if (hadPendingSwitch) {
            detail = "未发现上次连接的电子鼓";
            errorCode = null;
            ActivityRef activityRef = listener;
            if (activityRef != null) {
                activityRef.activity.runOnUiThread(new StateUpdateTask(activityRef, state, detail, 1));
            }
            EegWebSocketHub observer = statusObserver;
            if (observer != null) {
                observer.broadcastStatus();
            }
        }
    }

    /**
     * Changes only errorCode and detail: state is untouched and no StateUpdateTask is posted, so
     * the UI sees the error through showError and the observer's broadcast.
     */
    public final void setError(String newErrorCode, String newDetail) {
        errorCode = newErrorCode;
        detail = newDetail;
        ActivityRef activityRef = listener;
        if (activityRef != null) {
            activityRef.showError(newErrorCode, newDetail);
        }
        EegWebSocketHub observer = statusObserver;
        if (observer != null) {
            observer.broadcastStatus();
        }
    }

    public final void resetState() {
        reconnecting = false;
        pendingAddress = null;
        BleMidiManager manager = scanner;
        if (manager != null) {
            manager.stopScan();
        }
        // The UI is told only when scanning was actually on, avoiding a redundant notification.
        if (scanning) {
            scanning = false;
            notifyConnected();
        }
    }

    /**
     * Despite its name, this reports the scanning flag to the UI through ScanningNotifier.
     */
    public final void notifyConnected() {
        ActivityRef activityRef = listener;
        if (activityRef != null) {
            boolean isScanning = scanning;
            activityRef.activity.runOnUiThread(new ScanningNotifier(activityRef, isScanning, 0));
        }
    }

    /**
     * From API 31 BLE needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT. Earlier levels need fine
     * location to scan.
     */
    public final boolean hasPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_SCAN") == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED;
        }
        return ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns false without querying the adapter when unsupported or unpermitted, and treats a
     * SecurityException from the query as disabled.
     */
    public final boolean isBluetoothEnabled() {
        if (scanner == null || !hasPermissions()) {
            return false;
        }
        try {
            BluetoothManager manager = scanner.bluetoothManager;
            return manager != null && manager.getAdapter() != null && manager.getAdapter().isEnabled();
        } catch (SecurityException ignored) {
            return false;
        }
    }
}
