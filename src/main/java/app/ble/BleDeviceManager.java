/*
 * Manages the Bluetooth LE lifecycle of one Crimson EEG headset: it checks the adapter and
 * permissions, scans under a rate limit, connects, starts the EEG streams, tears down, and
 * recovers after errors. Each transition first updates the plain state fields. It then notifies
 * the optional UI listener and the optional WebSocket broadcaster, which receive JSON built from
 * those same fields. The JSON reports two views of the link: the raw BLE state, and a logical
 * state that stays connecting until streams are active. Errors during streaming lead to
 * reconnectAfterError, which disconnects and, when needed, rescans for the last known MAC. The
 * stopping flag is set by disconnect and cleared by connect, and while it is set rescanLastDevice
 * and reconnectAfterError do nothing.
 */
package app.ble;

import app.tasks.DevicesUpdateTask;

import config.JsonDefaults;

import com.google.gson.internal.Excluder;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import com.sun.jna.ptr.PointerByReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import scanner.LeScanFilter;
import scanner.LeScanSettings;
import scanner.LeScanSettingsBuilder;
import scanner.LeScanner;

import org.json.JSONArray;
import org.json.JSONObject;

import device.CrimsonDevice;
import device.DeviceQuirks;
import device.DeviceSupport;
import device.ScanTimerTask;
import device.SdkCore;
import device.SdkScanCallback;
import device.ServiceUuids;

import app.ui.ActivityRef;
import info.ConnectionInfo;
import util.ErrorLogger;
import eeg.EegRecorder;
import recorder.StreamBuffer;
import app.websocket.EegWebSocketHub;
import protocol.Message;
import protocol.MessageType;
import com.google.gson.JsonParser;
import androidx.core.content.ContextCompat;
import recording.RecordingManager;
import app.deviceid.DeviceIdentifier;

import tech.brainco.crimsonsdk.CrimsonNative;

/**
 * Most fields are public and plain. Only scanning and hasTarget are atomic, and only the
 * rate-limit block in startScan synchronizes on this instance.
 */
public final class BleDeviceManager {
    public final StreamBuffer streamBuffer;
    public CrimsonDevice device;
    public final Handler mainHandler;
    public final AtomicBoolean scanning;
    /**
     * Holds the devices gathered by the current scan, and startScan empties it at the start of
     * each scan. getFoundDevices works on a copy of it.
     */
    public final ArrayList scanResults;
    /**
     * Starts at -1 before the first connect. After that, 0 means connecting, 1 connected, 2
     * disconnecting and 3 disconnected, matching the names used in getConnectionStateJson.
     */
    public int connectionState;
    /**
     * Set by disconnect and cleared by connect. While it is set, rescanLastDevice and
     * reconnectAfterError return at once.
     */
    public boolean stopping;
    public boolean eegStarting;
    /**
     * Combined with connectionState 1, this decides whether the reported logical state is
     * connected or still connecting.
     */
    public boolean streamsActive;
    /**
     * A value of -1 means no reading yet, and getDeviceInfoJson reports it as is.
     */
    public int batteryLevel;
    public ConnectionInfo deviceInfo;
    public final DeviceIdentifier deviceIdentifier;
    public Integer pendingValue;
    /**
     * Tells whether the running scan aims at the remembered lastMac. startScan overwrites it with
     * its argument and clears it when the scan is rate limited.
     */
    public final AtomicBoolean hasTarget;
    /**
     * MAC of the device to reconnect to, taken from memory, from the stored last_mac setting, or
     * from the current device.
     */
    public String lastMac;
    public int retryCount;
    public boolean lastMacResolved;
    public DevicesUpdateTask scanTimeoutTask;
    public DeviceTask scanStopTask;
    public DeviceTask reconnectTask;
    /**
     * Start times, in milliseconds since the epoch, of scans that passed the rate limit in
     * startScan. Entries older than 30 seconds are pruned on each call.
     */
    public final ArrayList scanTimestamps;
    /**
     * Set as each device's deviceManager in connect, so device callbacks reach this manager.
     */
    public final ManagerHolder connectionListener;
    public final Context appContext;
    /**
     * Optional UI callbacks, and every use checks for null first.
     */
    public ActivityRef uiListener;
    public final EegRecorder eegRecorder;
    /**
     * Optional JSON sink; each broadcast method returns at once when it is null.
     */
    public EegWebSocketHub broadcaster;
    public boolean autoReconnect;
    public Context activityContext;
    public RecordingManager bridge;

    public BleDeviceManager(Context context) {
        this.deviceIdentifier = new DeviceIdentifier(19);
        this.streamBuffer = new StreamBuffer();
        // Copies of the shared defaults are created here but not kept.
        JsonDefaults defaults = JsonDefaults.DEFAULT;
        new ThreadLocal<>();
        new ConcurrentHashMap<>();
        Excluder excluder = defaults.excluder;
        new HashMap<>(defaults.instanceCreators);
        JsonDefaults.copyOf(defaults.factories);
        JsonDefaults.copyOf(defaults.hierarchyFactories);
        JsonDefaults.copyOf(defaults.reflectionFilters);
        // This main-looper handler runs the scan timeout, the scan safety stop and the reconnect
        // tasks, so all of them execute on the UI thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.scanning = new AtomicBoolean(false);
        this.scanResults = new ArrayList<>();
        // Both values start at -1, so the JSON shows an UNKNOWN state and no battery value until
        // something happens.
        this.connectionState = -1;
        this.batteryLevel = -1;
        this.hasTarget = new AtomicBoolean(false);
        this.scanTimestamps = new ArrayList<>();
        this.connectionListener = new ManagerHolder(this);
        // Keeps the application context rather than the caller's, so this manager holds no
        // activity. connect stores the activity context separately.
        this.appContext = context.getApplicationContext();
        this.eegRecorder = new EegRecorder(this.appContext);
    }

    /**
     * Returns true only when the device supports LE, the adapter exists and is on, and the
     * Bluetooth permissions are held. Every other path shows a dialog, requests permissions or
     * asks to enable Bluetooth, then returns false, so callers must try again after the user
     * responds. On Android 12 and later the scan permission set is requested; on earlier versions
     * the required set is.
     */
    public static boolean requestBluetoothReady(Activity activity) {
        if (!activity.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
            activity.runOnUiThread(new ActivityTask(activity, ActivityTask.KIND_UNSUPPORTED_DIALOG));
            return false;
        }
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService("bluetooth")).getAdapter();
        if (adapter != null && adapter.isEnabled()) {
            if (!DeviceSupport.hasBluetoothPermissions(activity)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    activity.requestPermissions(DeviceSupport.scanPermissions, 0);
                    return false;
                }
                activity.requestPermissions(DeviceSupport.requiredPermissions, 0);
                return false;
            }
            return true;
        }
        // On Android 12 and later the enable request needs BLUETOOTH_CONNECT. Without that
        // permission only a log line is written and no prompt appears.
        Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(activity, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
            SdkCore.log(2, "CrimsonPermissions", "Bluetooth permission not granted");
        } else {
            activity.startActivityForResult(intent, 3);
        }
        Log.w("BleDeviceManager", "Bluetooth is off, requesting enable");
        return false;
    }

    /**
     * Needs a device and connectionState 1, and otherwise returns without changing anything.
     */
    public static void startEegStreams(BleDeviceManager manager) {
        CrimsonDevice crimsonDevice = manager.device;
        if (crimsonDevice == null) {
            return;
        }
        if (manager.connectionState != 1) {
            Log.w("BleDeviceManager", "Skip starting EEG stream because device is not connected");
            return;
        }
        try {
            // The AFE configuration is sent only if the device itself reports connectivity 1.
            // Either way, the sendConfig request below still goes out, and its result callback
            // carries the stream start forward.
            ResultLogger resultLogger = new ResultLogger(ResultLogger.KIND_CONFIG_AFE_WARN);
            if (crimsonDevice.connectivityState != 1) {
                Log.w("BleDeviceManager", "configAFE failed: Device not connected, fallback to default");
            } else {
                PointerByReference pointerByReference = new PointerByReference();
                int cmsn_gen_msg_id = CrimsonNative.cmsn_gen_msg_id();
                // The native call writes the packet into the pointer and returns its length. The
                // next line copies exactly that many bytes.
                int afe_config_pack = CrimsonNative.afe_config_pack(pointerByReference, 1, 1, 2, 0, 0, cmsn_gen_msg_id);
                byte[] byteArray = pointerByReference.getValue().getByteArray(0L, afe_config_pack);
                // The callback is registered under the message id before sending, so a reply that
                // arrives quickly still finds its handler.
                CrimsonDevice.registerCallback(cmsn_gen_msg_id, resultLogger);
                crimsonDevice.bleClient.send(byteArray, cmsn_gen_msg_id);
            }
            manager.device.sendConfig(3, new ConnectResultCallback(manager, ConnectResultCallback.KIND_START_STREAMS_ON_RESULT));
        } catch (Throwable th) {
            Log.e("BleDeviceManager", "Start streams after pair failed", th);
            manager.streamsActive = false;
            ActivityRef activityRef = manager.uiListener;
            if (activityRef != null) {
                activityRef.onStreamsActiveChanged(false);
            }
            manager.broadcastError("脑电数据流启动异常: " + th.getMessage());
            manager.broadcastConnectivity();
            manager.broadcastDeviceInfo();
            manager.reconnectAfterError("脑电数据流启动异常: " + th.getMessage());
        }
    }

    /**
     * An empty MAC returns false without touching the list. Matching is by MAC against
     * getFoundDevices, so the held device counts even when the current scan has not reported it.
     */
    public final boolean hasFoundDevice(String str) {
        if (str.length() == 0) {
            return false;
        }
        try {
            Iterator<CrimsonDevice> it = getFoundDevices().iterator();
            while (it.hasNext()) {
                if (str.equals(getDeviceMac(it.next()))) {
                    return true;
                }
            }
            return false;
        } catch (Throwable th) {
            ErrorLogger.logError(th, new StringBuilder("hasFoundDevice failed: "), "BleDeviceManager");
            return false;
        }
    }

    /**
     * A null device, a null or empty address, and any error all give null, so callers can treat
     * null as an unknown address.
     */
    public static String getDeviceMac(CrimsonDevice crimsonDevice) {
        if (crimsonDevice != null) {
            try {
                String address = crimsonDevice.bluetoothDevice.getAddress();
                if (address != null && !address.isEmpty()) {
                    return address;
                }
                return null;
            } catch (Throwable th) {
                ErrorLogger.logError(th, new StringBuilder("getDeviceMac failed: "), "BleDeviceManager");
                return null;
            }
        }
        return null;
    }

    /**
     * Identical references match first. Otherwise both MACs must be known and equal, so two
     * devices without an address never match.
     */
    public static boolean isSameDevice(CrimsonDevice crimsonDevice, CrimsonDevice other) {
        if (crimsonDevice != null && other != null) {
            if (crimsonDevice == other) {
                return true;
            }
            String deviceMac = getDeviceMac(crimsonDevice);
            String otherMac = getDeviceMac(other);
            return deviceMac != null && otherMac != null && deviceMac.equals(otherMac);
        }
        return false;
    }

    /**
     * Failures are logged and swallowed, so a broken broadcaster does not interrupt the state
     * change that called this.
     */
    public final void broadcastConnectivity() {
        EegWebSocketHub eegWebSocketHub = this.broadcaster;
        if (eegWebSocketHub == null) {
            return;
        }
        try {
            eegWebSocketHub.send(new Message(MessageType.CONNECTIVITY, JsonParser.parseString(getConnectionStateJson())));
            this.broadcaster.flush();
        } catch (Throwable th) {
            ErrorLogger.logError(th, new StringBuilder("broadcastConnectivity failed: "), "BleDeviceManager");
        }
    }

    public final void broadcastDeviceInfo() {
        if (this.broadcaster == null) {
            return;
        }
        try {
            String deviceInfoJson = getDeviceInfoJson();
            this.broadcaster.send(new Message(MessageType.DEVICE_INFO, JsonParser.parseString(deviceInfoJson)));
            this.broadcaster.flush();
        } catch (Throwable th) {
            ErrorLogger.logError(th, new StringBuilder("broadcastDeviceInfo failed: "), "BleDeviceManager");
        }
    }

    /**
     * Builds the list from getFoundDevices, so the held device is included while connecting or
     * connected.
     */
    public final void broadcastDeviceList() {
        if (this.broadcaster == null) {
            return;
        }
        try {
            String deviceListJson = getDeviceListJson();
            this.broadcaster.send(new Message(MessageType.DEVICE_LIST, JsonParser.parseString(deviceListJson)));
        } catch (Throwable th) {
            ErrorLogger.logError(th, new StringBuilder("broadcastDeviceList failed: "), "BleDeviceManager");
        }
    }

    public final void broadcastError(String str) {
        if (this.broadcaster == null) {
            return;
        }
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("message", str);
            this.broadcaster.send(new Message(MessageType.BLE_ERROR, JsonParser.parseString(jSONObject.toString())));
        } catch (Throwable th) {
            ErrorLogger.logError(th, new StringBuilder("broadcastError failed: "), "BleDeviceManager");
        }
    }

    /**
     * Removes the pending task from the main handler and drops the reference. Calling it again
     * when nothing is pending does nothing.
     */
    public final void cancelScanTimeout() {
        DevicesUpdateTask devicesUpdateTask = this.scanTimeoutTask;
        if (devicesUpdateTask != null) {
            this.mainHandler.removeCallbacks(devicesUpdateTask);
            this.scanTimeoutTask = null;
        }
    }

    public final void cancelReconnectTask() {
        DeviceTask deviceTask = this.reconnectTask;
        if (deviceTask != null) {
            this.mainHandler.removeCallbacks(deviceTask);
            this.reconnectTask = null;
        }
    }

    /**
     * A pending reconnect is cancelled first so it cannot fire against the new device. The
     * listener is attached before connect so callbacks from the attempt reach this manager.
     */
    public final void connect(Context context, CrimsonDevice crimsonDevice) {
        try {
            if (crimsonDevice == null) {
                Log.w("BleDeviceManager", "connect: device is null");
                return;
            }
            this.activityContext = context;
            cancelReconnectTask();
            this.device = crimsonDevice;
            crimsonDevice.deviceManager = this.connectionListener;
            crimsonDevice.connect(context);
            // If connect throws, these state updates are skipped, and the catch below reports the
            // error to clients and the UI instead.
            this.stopping = false;
            this.connectionState = 0;
            this.streamsActive = false;
            ActivityRef activityRef = this.uiListener;
            if (activityRef != null) {
                activityRef.onConnectionStateChanged(0);
            }
            ActivityRef activityRef2 = this.uiListener;
            if (activityRef2 != null) {
                activityRef2.onStreamsActiveChanged(this.streamsActive);
            }
            broadcastConnectivity();
            broadcastDeviceInfo();
        } catch (Throwable th) {
            Log.e("BleDeviceManager", "Connect failed", th);
            broadcastError("连接失败: " + th.getMessage());
            ActivityRef activityRef3 = this.uiListener;
            if (activityRef3 != null) {
                activityRef3.onError("连接失败: " + th.getMessage());
            }
        }
    }

    /**
     * Does nothing when no device is held. Otherwise it publishes state 2, stops the streams if
     * they were running, disconnects, then publishes state 3, so clients see both steps.
     */
    public final void disconnect() {
        try {
            CrimsonDevice crimsonDevice = this.device;
            if (crimsonDevice != null) {
                // Read before streamsActive is cleared below, because it decides whether the stop
                // request is sent.
                boolean wasStreaming = this.streamsActive;
                // Set first, so rescanLastDevice and reconnectAfterError return at once from here
                // on.
                this.stopping = true;
                cancelReconnectTask();
                cancelScanTimeout();
                this.retryCount = 0;
                this.lastMacResolved = false;
                this.connectionState = 2;
                this.streamsActive = false;
                ActivityRef activityRef = this.uiListener;
                if (activityRef != null) {
                    activityRef.onConnectionStateChanged(2);
                }
                ActivityRef activityRef2 = this.uiListener;
                if (activityRef2 != null) {
                    activityRef2.onStreamsActiveChanged(this.streamsActive);
                }
                broadcastConnectivity();
                broadcastDeviceInfo();
                if (wasStreaming) {
                    try {
                        // This is the request logged as stopEEGStream. A failure is only logged,
                        // so the disconnect still goes ahead.
                        crimsonDevice.sendConfig(4, new ResultLogger(ResultLogger.KIND_DISCONNECT_WARN));
                    } catch (Throwable th) {
                        Log.w("BleDeviceManager", "stopEEGStream call failed: " + th.getMessage());
                    }
                }
                this.streamsActive = false;
                crimsonDevice.disconnect();
                this.device = null;
                this.connectionState = 3;
                this.eegStarting = false;
                this.streamBuffer.reset();
                ActivityRef activityRef3 = this.uiListener;
                if (activityRef3 != null) {
                    activityRef3.onConnectionStateChanged(this.connectionState);
                }
                ActivityRef activityRef4 = this.uiListener;
                if (activityRef4 != null) {
                    activityRef4.onStreamsActiveChanged(this.streamsActive);
                }
                broadcastConnectivity();
                broadcastDeviceInfo();
                // The device list is sent again because getFoundDevices no longer adds the
                // released device.
                broadcastDeviceList();
            }
        } catch (Throwable e) {
            Log.e("BleDeviceManager", "Disconnect failed", e);
            ActivityRef activityRef5 = this.uiListener;
            if (activityRef5 != null) {
                activityRef5.onError("断开失败: " + e.getMessage());
            }
        }
    }

    /**
     * Resolves the target MAC in order: the value already held, then the stored last_mac setting,
     * then the current device's address.
     */
    public final void rescanLastDevice() {
        if (this.stopping) {
            return;
        }
        if (this.lastMac == null) {
            this.lastMac = UpdateHelper.loadAddress(this.appContext, "last_mac", "brain device");
        }
        if (this.lastMac == null) {
            CrimsonDevice crimsonDevice = this.device;
            if (crimsonDevice != null) {
                this.lastMac = getDeviceMac(crimsonDevice);
            }
        }
        // hasTarget is set even when a scan is already running and this method returns just below.
        this.lastMacResolved = true;
        if (this.lastMac != null) {
            this.hasTarget.set(true);
        }
        if (this.scanning.get()) {
            return;
        }
        // With no stored or live MAC this calls startScan(false), an open scan with no target.
        if (this.lastMac != null) {
            startScan(true);
        } else {
            startScan(false);
        }
    }

    /**
     * Does nothing once stopping is set. With no device held, it goes straight to rescanning.
     */
    public final void reconnectAfterError(String str) {
        if (this.stopping) {
            return;
        }
        CrimsonDevice crimsonDevice = this.device;
        if (crimsonDevice == null) {
            rescanLastDevice();
            return;
        }
        try {
            // The MAC is saved before disconnecting, so a later rescanLastDevice can look for the
            // same headset.
            String deviceMac = getDeviceMac(crimsonDevice);
            if (deviceMac != null && !deviceMac.isEmpty()) {
                this.lastMac = deviceMac;
            }
        } catch (Throwable unused) {
        }
        // Pending reconnect and scan-timeout tasks are cancelled so they cannot run against the
        // device being dropped.
        cancelReconnectTask();
        cancelScanTimeout();
        this.eegStarting = false;
        boolean wasStreaming = this.streamsActive;
        this.streamsActive = false;
        this.connectionState = 2;
        // A fixed suffix is appended before the text is logged, broadcast and shown in the UI.
        String str2 = str + "，正在尝试重新连接";
        Log.w("BleDeviceManager", str2);
        broadcastError(str2);
        ActivityRef activityRef = this.uiListener;
        if (activityRef != null) {
            activityRef.onConnectionStateChanged(this.connectionState);
            this.uiListener.onStreamsActiveChanged(this.streamsActive);
            this.uiListener.onError(str2);
        }
        broadcastConnectivity();
        broadcastDeviceInfo();
        if (wasStreaming) {
            try {
                crimsonDevice.sendConfig(4, new ResultLogger(ResultLogger.KIND_RECOVERY_WARN));
            } catch (Throwable th) {
                ErrorLogger.logError(th, new StringBuilder("stopEEGStream before recovery call failed: "), "BleDeviceManager");
            }
        }
        // When disconnect returns normally, this method leaves connectionState at 2 and does not
        // rescan. Only when disconnect throws does it mark state 3 and call rescanLastDevice at
        // once.
        try {
            crimsonDevice.disconnect();
        } catch (Throwable e) {
            ErrorLogger.logError(e, new StringBuilder("disconnect for recovery failed: "), "BleDeviceManager");
            this.connectionState = 3;
            if (this.uiListener != null) {
                this.uiListener.onConnectionStateChanged(this.connectionState);
            }
            broadcastConnectivity();
            rescanLastDevice();
        }
    }

    /**
     * Returns a fresh list that callers may change without touching scanResults.
     */
    public final ArrayList getFoundDevices() {
        ArrayList arrayList = new ArrayList<>(this.scanResults);
        try {
            if (this.device != null) {
                int state = this.connectionState;
                // The live device is added and the list sorted only while connecting or connected.
                // Otherwise the scan order is returned as is.
                if (state == 1 || state == 0) {
                    boolean z = false;
                    try {
                        int size = arrayList.size();
                        for (int i = 0; i < size; i++) {
                            if (isSameDevice((CrimsonDevice) arrayList.get(i), this.device)) {
                                z = true;
                                break;
                            }
                        }
                    } catch (Throwable unused) {
                    }
                    // Compared through isSameDevice, so a scan entry for the held headset is not
                    // added twice.
                    if (!z) {
                        arrayList.add(this.device);
                    }
                    Collections.sort(arrayList, new SortComparator(SortComparator.KIND_BLE_DEVICE_MANAGER, this));
                }
            }
        } catch (Throwable ignored) {
        }
        // Any error inside returns the copy built so far rather than failing.
        return arrayList;
    }

    /**
     * Example: physical state 1 with streams off gives state 0 CONNECTING, physicalState 1
     * CONNECTED and dataReady false. Once streams start, both states read 1 CONNECTED and
     * dataReady is true.
     */
    public final String getConnectionStateJson() {
        try {
            JSONObject jSONObject = new JSONObject();
            int i = this.connectionState;
            // Reported as connecting until the EEG streams are active.
            if (i == 1 && !this.streamsActive) {
                i = 0;
            }
            jSONObject.put("state", i);
            // Any value outside 0 to 3, such as the initial -1, is named UNKNOWN.
            jSONObject.put("stateName", i != 0 ? i != 1 ? i != 2 ? i != 3 ? "UNKNOWN" : "DISCONNECTED" : "DISCONNECTING" : "CONNECTED" : "CONNECTING");
            jSONObject.put("physicalState", this.connectionState);
            int physicalState = this.connectionState;
            jSONObject.put("physicalStateName", physicalState != 0 ? physicalState != 1 ? physicalState != 2 ? physicalState != 3 ? "UNKNOWN" : "DISCONNECTED" : "DISCONNECTING" : "CONNECTED" : "CONNECTING");
            jSONObject.put("streamsActive", this.streamsActive);
            jSONObject.put("dataReady", this.connectionState == 1 && this.streamsActive);
            return jSONObject.toString();
        } catch (Throwable unused) {
            return "{\"state\":-1,\"stateName\":\"UNKNOWN\"}";
        }
    }

    /**
     * connected, connectivity and dataReady use the same stream-gated rule as
     * getConnectionStateJson. physicalConnected and physicalConnectivity show the raw link.
     */
    public final String getDeviceInfoJson() {
        try {
            JSONObject jSONObject = new JSONObject();
            boolean z = this.connectionState == 1 && this.streamsActive;
            jSONObject.put("connected", z);
            jSONObject.put("physicalConnected", this.connectionState == 1);
            int i = this.connectionState;
            if (i == 1 && !this.streamsActive) {
                i = 0;
            }
            jSONObject.put("connectivity", i);
            jSONObject.put("physicalConnectivity", this.connectionState);
            jSONObject.put("streamsActive", this.streamsActive);
            jSONObject.put("dataReady", z);
            CrimsonDevice crimsonDevice = this.device;
            // Name and MAC are explicit JSON nulls when no device is held. Each also falls back to
            // null on its own if reading it fails.
            if (crimsonDevice == null) {
                jSONObject.put("name", JSONObject.NULL);
                jSONObject.put("mac", JSONObject.NULL);
            } else {
                try {
                    jSONObject.put("name", crimsonDevice.bluetoothDevice.getName());
                } catch (Throwable unused) {
                    jSONObject.put("name", JSONObject.NULL);
                }
                try {
                    jSONObject.put("mac", getDeviceMac(this.device));
                } catch (Throwable ignored) {
                    jSONObject.put("mac", JSONObject.NULL);
                }
            }
            ConnectionInfo connectionInfo = this.deviceInfo;
            if (connectionInfo != null) {
                jSONObject.put("firmwareRevision", connectionInfo.firmwareRevision);
                jSONObject.put("modelNumber", this.deviceInfo.modelNumber);
            } else {
                jSONObject.put("firmwareRevision", JSONObject.NULL);
                jSONObject.put("modelNumber", JSONObject.NULL);
            }
            // Stays -1 until a battery reading has been stored.
            jSONObject.put("batteryLevel", this.batteryLevel);
            return jSONObject.toString();
        } catch (Throwable ignored) {
            return "{\"connected\":false}";
        }
    }

    /**
     * An entry gets flags from this manager's state only when it matches the held device by
     * reference or MAC. Every other entry reports all flags false.
     */
    public final String getDeviceListJson() {
        try {
            JSONArray jSONArray = new JSONArray();
            Iterator<CrimsonDevice> it = getFoundDevices().iterator();
            while (it.hasNext()) {
                CrimsonDevice next = it.next();
                JSONObject jSONObject = new JSONObject();
                String deviceMac = getDeviceMac(next);
                String str = null;
                String str2 = "";
                try {
                    str = next.bluetoothDevice.getName();
                } catch (Throwable unused) {
                }
                // The display name falls back to the MAC and then to a fixed placeholder. The mac
                // field is an empty string when the MAC is unknown.
                if (str == null) {
                    str = deviceMac != null ? deviceMac : "未知设备";
                }
                jSONObject.put("name", str);
                if (deviceMac != null) {
                    str2 = deviceMac;
                }
                jSONObject.put("mac", str2);
                CrimsonDevice crimsonDevice = this.device;
                boolean z = crimsonDevice != null && isSameDevice(next, crimsonDevice);
                jSONObject.put("connected", z && this.connectionState == 1 && this.streamsActive);
                jSONObject.put("physicalConnected", z && this.connectionState == 1);
                jSONObject.put("streamsActive", z && this.streamsActive);
                jSONObject.put("dataReady", z && this.connectionState == 1 && this.streamsActive);
                jSONArray.put(jSONObject);
            }
            return jSONArray.toString();
        } catch (Throwable ignored) {
            return "[]";
        }
    }

    /**
     * Reports whether an adapter exists, whether it is on, and whether permissions are held. A
     * failure in one check does not stop the others from being reported.
     */
    public final String getBluetoothStateJson() {
        Context context = this.appContext;
        try {
            JSONObject jSONObject = new JSONObject();
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService("bluetooth");
            BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
            jSONObject.put("bleSupported", adapter != null);
            boolean z = false;
            if (adapter != null) {
                try {
                    z = adapter.isEnabled();
                } catch (SecurityException unused) {
                    Log.w("BleDeviceManager", "getBluetoothStateJson: isEnabled() requires BLUETOOTH_CONNECT, assuming true");
                    z = true;
                }
            }
            jSONObject.put("bluetoothEnabled", z);
            boolean permissionsGranted = false;
            try {
                // A failed permission check counts as not granted.
                permissionsGranted = DeviceSupport.hasBluetoothPermissions(context);
            } catch (Throwable th) {
                Log.w("BleDeviceManager", "checkPermissions failed: " + th.getMessage());
            }
            jSONObject.put("permissionsGranted", permissionsGranted);
            return jSONObject.toString();
        } catch (Throwable e) {
            Log.e("BleDeviceManager", "getBluetoothStateJson failed: " + e.getMessage());
            return "{\"bleSupported\":false,\"bluetoothEnabled\":false,\"permissionsGranted\":false}";
        }
    }

    /**
     * Returns at once while a scan is running, so only new attempts count toward the rate limit.
     */
    public final void startScan(boolean withTarget) {
        if (this.scanning.get()) {
            return;
        }
        boolean tooFrequent;
        // At most five scans are started within 30 seconds.
        synchronized (this) {
            long currentTimeMillis = System.currentTimeMillis();
            // Walks backwards so removing an entry does not shift the ones still to check.
            // Example: accepted starts at 0, 5, 10, 15 and 20 seconds make a call at 25 seconds
            // too frequent. A call at 31 seconds prunes the 0-second entry (31000 > 30000), leaves
            // four, and is allowed.
            for (int size = this.scanTimestamps.size() - 1; -1 < size; size--) {
                if (currentTimeMillis - ((Number) this.scanTimestamps.get(size)).longValue() > 30000) {
                    this.scanTimestamps.remove(size);
                }
            }
            tooFrequent = this.scanTimestamps.size() >= 5;
            if (!tooFrequent) {
                this.scanTimestamps.add(Long.valueOf(currentTimeMillis));
            }
        }
        if (tooFrequent) {
            // A refused scan also clears any reconnect target set by rescanLastDevice.
            this.hasTarget.set(false);
            Log.w("BleDeviceManager", "扫描过于频繁，请稍后再试");
            broadcastError("扫描过于频繁，请稍后再试");
            ActivityRef activityRef = this.uiListener;
            if (activityRef != null) {
                activityRef.onError("扫描过于频繁，请稍后再试");
            }
            return;
        }
        this.hasTarget.set(withTarget);
        this.scanning.set(true);
        // Results from earlier scans are discarded before the new scan begins.
        this.scanResults.clear();
        ManagerHolder scanResultCallback = new ManagerHolder(this);
        LeScanSettingsBuilder settingsBuilder = new LeScanSettingsBuilder();
        settingsBuilder.useHardwareFiltering = true;
        settingsBuilder.reportDelayMillis = 0L;
        settingsBuilder.intervalMillis = 0L;
        settingsBuilder.legacy = false;
        settingsBuilder.scanMode = 2;
        boolean offloadedFilteringSupported = BluetoothAdapter.getDefaultAdapter().isOffloadedFilteringSupported();
        SdkCore.log(2, "CrimsonSDK", "SDKVersion: " + CrimsonNative.cmsn_get_sdk_version());
        SdkCore.log(2, "CrimsonSDK",
                "brand: " + SdkCore.brand + ", model: " + Build.MODEL + ", androidVersion: " + Build.VERSION.RELEASE);
        // Hardware filtering is used only when the device quirk table allows it and the adapter
        // supports offloaded filtering.
        settingsBuilder.useHardwareFiltering = DeviceQuirks.useHardwareFiltering() && offloadedFilteringSupported;
        settingsBuilder.build();
        LeScanSettings scanSettings = settingsBuilder.build();
        // The listener is set before the isScanning check, so it is replaced even when no new
        // native scan starts.
        SdkCore.scanListener = scanResultCallback;
        if (!SdkCore.isScanning) {
            SdkCore.log(2, "CrimsonSDK", "startScan");
            SdkCore.isScanning = true;
            SdkCore.foundDevices.clear();
            (SdkCore.scanTimer = new Timer()).schedule(new ScanTimerTask(), 1000L, 1000L);
            // Builds two filters, one per service UUID, leaving every other field open.
            ArrayList filters = new ArrayList<>();
            ParcelUuid uuid = new ParcelUuid(ServiceUuids.primaryService);
            filters.add(new LeScanFilter(null, null, uuid, null, null, null, null, -1, null, null));
            ParcelUuid uuid1 = new ParcelUuid(ServiceUuids.secondaryService);
            filters.add(new LeScanFilter(null, null, uuid1, null, null, null, null, -1, null, null));
            LeScanner leScanner = LeScanner.getInstance();
            try {
                SdkScanCallback scanCallback = SdkCore.scanCallback;
                if (scanCallback == null) {
                    // This is caught just below like any other failure to start the scanner,
                    // which ends the scan.
                    throw new IllegalArgumentException("callback is null");
                }
                leScanner.startScan(filters, scanSettings, scanCallback, new Handler(Looper.getMainLooper()));
            } catch (Exception e1) {
                SdkCore.log(2, "CrimsonSDK", "scanner startScan" + e1);
                SdkCore.clearScanState();
                this.scanning.set(false);
            }
        }
        // Posted on the main handler 60 seconds after every scan start that passed the rate limit,
        // whether or not a native scan began. It replaces the stop task of an earlier scan.
        if (this.scanStopTask != null) {
            this.mainHandler.removeCallbacks(this.scanStopTask);
        }
        this.scanStopTask = new DeviceTask(this, DeviceTask.KIND_SCAN_SAFETY);
        this.mainHandler.postDelayed(this.scanStopTask, 60000L);
    }

    /**
     * Does nothing if no scan is running. Otherwise it stops the SDK scan and cancels both the
     * timeout and the 60-second safety task, so neither fires later.
     */
    public final void stopScan() {
        if (this.scanning.get()) {
            SdkCore.stopScan();
            this.scanning.set(false);
            // Cleared along with the scanning flag; rescanLastDevice sets it again on its next
            // run.
            this.lastMacResolved = false;
            cancelScanTimeout();
            DeviceTask deviceTask = this.scanStopTask;
            if (deviceTask != null) {
                this.mainHandler.removeCallbacks(deviceTask);
                this.scanStopTask = null;
            }
        }
    }
}
