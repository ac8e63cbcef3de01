/*
 * Java side of one headset: it holds the credentials, the Bluetooth device, the native handle and
 * the BLE client, and it drives connection and pairing. connect creates the native handle once,
 * registers the native callback adapters and enqueues a request on the BleClient. setConnectivity
 * records each new state and pushes it into the BleDeviceManager, its UI listener and its
 * broadcasts. Requests to the device follow one pattern: get a message id, pack the bytes
 * natively, register a ResultCallback under that id in the static pendingCallbacks, then send over
 * the BleClient. Both connect and setConnectivity need deviceManager set first.
 */
package device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.util.HashMap;

import no.nordicsemi.android.ble.callback.FailCallback;
import no.nordicsemi.android.ble.observer.ConnectionObserver;
import tech.brainco.crimsonsdk.CrimsonNative;

import dispatch.CallbackTask;
import app.ble.BleDeviceManager;
import app.ble.ConnectResultCallback;
import app.ble.DeviceTask;
import app.ble.ManagerHolder;
import app.ble.UpdateHelper;
import app.ble.ValidatePairCallback;
import common.BleError;
import scan.BleScanner;
import app.ui.ActivityRef;

public final class CrimsonDevice {
    public String appId;
    public String appSecret;
    public BluetoothDevice bluetoothDevice;
    public BleClient bleClient;
    public String clientId;
    public String clientSecret;
    /**
     * Values seen here: connect sets 0 and returns early on 0 or 1, disconnect does nothing on 2
     * or 3, and sendConfig needs 1.
     */
    public int connectivityState;
    public ManagerHolder deviceManager;
    public String firmwareVersion;
    /**
     * Created by connect from the Bluetooth address on first use and reused on later connects.
     */
    public Pointer nativeHandle;
    public BleScanner scanner;
    public static final HashMap sessions = new HashMap();
    /**
     * Shared by all devices and keyed by boxed message id; a repeated id replaces the earlier
     * callback.
     */
    public static final HashMap pendingCallbacks = new HashMap();

    /**
     * Pads the Android ID with '0' up to 16 characters, so a 14-character ID gets two zeros;
     * longer IDs are returned whole. The result goes into the pairing and validation packets.
     */
    public static String getAndroidId() {
        StringBuilder sb = new StringBuilder(Settings.Secure.getString(SdkCore.appContext.getContentResolver(), "android_id"));
        if (sb.length() < 16) {
            for (int i = sb.length(); i < 16; i++) {
                sb.append('0');
            }
        }
        return sb.toString();
    }

    /**
     * Stores the callback under msgId, then schedules a CallbackTask of kind 7 for that id 5000 ms
     * later on the main looper, creating the shared handler if needed. Callers register before
     * sending, so the entry already exists when the bytes go out.
     */
    public static void registerCallback(int msgId, ResultCallback resultCallback) {
        pendingCallbacks.put(msgId, resultCallback);
        CallbackTask callbackTask = new CallbackTask(msgId, resultCallback, 7);
        if (DeviceSupport.mainHandler == null) {
            DeviceSupport.mainHandler = new Handler(Looper.getMainLooper());
        }
        DeviceSupport.mainHandler.postDelayed(callbackTask, 5000L);
    }

    /**
     * State 0 is set before any other work but the listener check, so a second call made while
     * connecting returns at once.
     */
    public final void connect(Context context) {
        // Only states other than 0 and 1 proceed. The listener check must come before
        // setConnectivity(0), because setConnectivity reads deviceManager.manager.
        int state = this.connectivityState;
        if (state != 1 && state != 0) {
            if (this.deviceManager == null) {
                throw new RuntimeException("Please call CrimsonDevice:setListener before connecting. Connect without a listener is pointless");
            }
            setConnectivity(0);
            if (this.nativeHandle == null) {
                this.nativeHandle = CrimsonNative.cmsn_create_device(this.bluetoothDevice.getAddress());
            }
            // One config adapter serves the sys, AFE and IMU config responses.
            ConfigResponseCallback configResponseCallback = new ConfigResponseCallback();
            Pointer pointer = this.nativeHandle;
            CrimsonNative.cmsn_set_sys_config_resp_callback(pointer, configResponseCallback);
            CrimsonNative.cmsn_set_afe_config_resp_callback(pointer, configResponseCallback);
            CrimsonNative.cmsn_set_imu_config_resp_callback(pointer, configResponseCallback);
            CrimsonNative.cmsn_set_lead_off_status_callback(pointer, new LeadOffCallbackAdapter(this));
            CrimsonNative.cmsn_set_contact_state_change_callback(pointer, new ContactStateCallbackAdapter(this));
            CrimsonNative.cmsn_set_orientation_change_callback(pointer, new OrientationCallbackAdapter(this));
            CrimsonNative.cmsn_set_imu_data_callback(pointer, new ImuDataCallbackAdapter(this));
            // The EEG adapter's kind picks raw (0) or processed (1) delivery; the attention
            // adapter uses 1 for stable attention and 0 for plain attention.
            CrimsonNative.cmsn_set_raw_eeg_data_callback(pointer, new EegDataCallbackAdapter(this, 0));
            CrimsonNative.cmsn_set_eeg_data_callback(pointer, new EegDataCallbackAdapter(this, 1));
            CrimsonNative.cmsn_set_eeg_stats_callback(pointer, new EegStatsCallbackAdapter(this));
            CrimsonNative.cmsn_set_stable_attention_callback(pointer, new AttentionCallbackAdapter(this, 1));
            CrimsonNative.cmsn_set_attention_callback(pointer, new AttentionCallbackAdapter(this, 0));
            CrimsonNative.cmsn_set_meditation_callback(pointer, new MeditationCallbackAdapter(this));
            // The BleClient is also created once and reused, so the context is only taken on the
            // first connect.
            if (this.bleClient == null) {
                this.bleClient = new BleClient(context, this, this.bluetoothDevice);
            }
            BleClient bleClient = this.bleClient;
            BluetoothDevice device = bleClient.device;
            // Enqueues a p_2 request on the client's manager with 2 retries and a delay of 1000.
            no.nordicsemi.android.ble.p_2 request = new no.nordicsemi.android.ble.p_2(device);
            request.setRequestHandler(bleClient.manager);
            request.retries = 2;
            request.delay = 1000;
            request.enqueue();
            return;
        }
    }

    /**
     * Does nothing in states 2 and 3. Otherwise it cancels work on the client's manager: the
     * in-flight request (when it is an A_2) and the request queue are failed with
     * REASON_CANCELLED, and a pending connect request is failed and the link internally
     * disconnected. Pending client work is then cancelled, and if the manager still reports a
     * connection, a q_2(3) request is enqueued. bleClient must already exist, so connect must have
     * run.
     */
    public final void disconnect() {
        int state = this.connectivityState;
        if (state != 3 && state != 2) {
            BleClient bleClient = this.bleClient;
            no.nordicsemi.android.ble.o_2 bleManager = bleClient.manager;
            bleManager.emptyTasks(FailCallback.REASON_CANCELLED);
            bleManager.initialization = false;
            BluetoothDevice device = bleManager.bluetoothDevice;
            if (device != null) {
                if (bleManager.operationInProgress) {
                    bleManager.manager.getClass();
                    bleManager.manager.log(Log.WARN, "Request cancelled");
                    no.nordicsemi.android.ble.x_2 currentRequest = bleManager.request;
                    if (currentRequest instanceof no.nordicsemi.android.ble.A_2) {
                        ((no.nordicsemi.android.ble.A_2) currentRequest).notifyFail(device, FailCallback.REASON_CANCELLED);
                    }
                    no.nordicsemi.android.ble.y_2 requestQueue = bleManager.requestQueue;
                    if (requestQueue != null) {
                        requestQueue.notifyFail(device, FailCallback.REASON_CANCELLED);
                        bleManager.requestQueue = null;
                    }
                    // Advances the queue, passing whether the current request is gone or finished.
                    bleManager.nextRequest(bleManager.request == null || bleManager.request.finished);
                }
                no.nordicsemi.android.ble.x_2 connectRequest = bleManager.connectRequest;
                if (connectRequest != null) {
                    connectRequest.notifyFail(device, FailCallback.REASON_CANCELLED);
                    bleManager.connectRequest = null;
                    bleManager.internalDisconnect(ConnectionObserver.REASON_CANCELLED);
                }
            }
            bleClient.cancelPending();
            if (bleManager.connected) {
                no.nordicsemi.android.ble.A_2 disconnectRequest = new no.nordicsemi.android.ble.q_2(3);
                disconnectRequest.setRequestHandler(bleManager);
                disconnectRequest.enqueue();
            }
        }
    }

    /**
     * Reads the static latestVersion and firmwareUrl set by the changelog task and skips all work
     * if either of them or the device version is null, or if the versions are equal. Otherwise it
     * walks the dot-separated segments up to the shorter length and, at the first differing pair,
     * parses both as integers and returns; for example, 1.2.3 against 1.3.0 stops at index 1,
     * comparing 2 and 3. A non-numeric segment throws NumberFormatException, which the catch
     * absorbs.
     */
    public final void checkFirmwareVersion() {
        String str = this.firmwareVersion;
        if (str != null && DeviceSupport.latestVersion != null && DeviceSupport.firmwareUrl != null) {
            try {
                if (!str.equals(DeviceSupport.latestVersion)) {
                    String[] split = str.split("\\.");
                    String[] split2 = DeviceSupport.latestVersion.split("\\.");
                    int min = Math.min(split.length, split2.length);
                    for (int i2 = 0; i2 < min; i2++) {
                        if (!split[i2].equals(split2[i2])) {
                            Integer.parseInt(split[i2]);
                            Integer.parseInt(split2[i2]);
                            return;
                        }
                    }
                }
            } catch (Exception unused) {
            }
        }
    }

    /**
     * Runs only when all five credential and version strings are non-empty. The publish task goes
     * to the main thread. The changelog fetch runs on a new thread and only while latestVersion is
     * unset, so a failed fetch is retried on the next initialize and a successful one is shared by
     * later devices.
     */
    public final void initialize() {
        if (!this.appId.isEmpty() && !this.appSecret.isEmpty() && !this.clientId.isEmpty() && !this.clientSecret.isEmpty() && !this.firmwareVersion.isEmpty()) {
            DeviceSupport.runOnMainThread(new ConnectionTask(this, 0, (byte) 0));
            if (DeviceSupport.latestVersion == null) {
                new Thread(new ConnectionTask(this, 2, (byte) 0)).start();
            }
        }
    }

    /**
     * Records the state on this device and in the manager, then runs state-specific work. State 1
     * ends scanning, arms a 15000 ms streams-healthcheck task and starts pairing. State 2 cancels
     * the reconnect task and marks streams inactive. State 3 also clears eegStarting and the
     * stream buffer, then either resets the retry counters or rescans the last device. Any other
     * value, such as 0, goes straight to the common tail, which notifies the UI listener and
     * broadcasts connectivity and device info.
     */
    public final void setConnectivity(int state) {
        this.connectivityState = state;
        SdkCore.log(2, "CrimsonDevice", "connectivity=" + state);
        BleDeviceManager manager = this.deviceManager.manager;
        manager.connectionState = state;
        Handler handler = manager.mainHandler;
        boolean sameDevice = true;
        if (state != 1) {
            if (state != 2) {
                if (state == 3) {
                    manager.cancelReconnectTask();
                    manager.eegStarting = false;
                    manager.streamsActive = false;
                    manager.streamBuffer.reset();
                    ActivityRef activityRef = manager.uiListener;
                    if (activityRef != null) {
                        activityRef.onStreamsActiveChanged(manager.streamsActive);
                    }
                    if (manager.stopping || manager.autoReconnect) {
                        manager.cancelScanTimeout();
                        manager.retryCount = 0;
                        manager.lastMacResolved = false;
                    } else {
                        manager.rescanLastDevice();
                    }
                }
            } else {
                manager.cancelReconnectTask();
                manager.streamsActive = false;
                ActivityRef activityRef = manager.uiListener;
                if (activityRef != null) {
                    activityRef.onStreamsActiveChanged(false);
                }
            }
        } else {
            if (manager.scanning.get()) {
                manager.stopScan();
            }
            manager.autoReconnect = false;
            DeviceTask deviceTask = manager.scanStopTask;
            if (deviceTask != null) {
                handler.removeCallbacks(deviceTask);
                manager.scanStopTask = null;
            }
            manager.cancelReconnectTask();
            // Stored as the manager's reconnectTask right after cancelReconnectTask runs.
            DeviceTask reconnectTask = new DeviceTask(manager, DeviceTask.KIND_STREAMS_HEALTHCHECK);
            manager.reconnectTask = reconnectTask;
            handler.postDelayed(reconnectTask, 15000L);
            CrimsonDevice crimsonDevice = manager.device;
            if (crimsonDevice == null) {
                Log.w("BleDeviceManager", "No current device to pair");
            } else if (!manager.eegStarting) {
                manager.eegStarting = true;
                try {
                    // Byte 1 of the manufacturer data gives the device mode: 1 pairs, 0 validates an existing pairing
                    SparseArray sparseArray = crimsonDevice.scanner.manufacturerData;
                    // Reads manufacturer data entry 21058. The length check keeps index 1 in
                    // range, so a missing or one-byte entry ends in the unknown-mode branch.
                    byte[] bArr = sparseArray == null ? null : (byte[]) sparseArray.get(21058);
                    if (bArr != null && bArr.length >= 2 && bArr[1] == 1) {
                        CrimsonDevice crimsonDevice2 = manager.device;
                        ConnectResultCallback connectResultCallback = new ConnectResultCallback(manager, ConnectResultCallback.KIND_PAIR_ON_RESULT);
                        crimsonDevice2.getClass();
                        // The pack call writes a native buffer into the reference and returns its
                        // length, and getByteArray copies that many bytes from offset 0.
                        int cmsn_gen_msg_id = CrimsonNative.cmsn_gen_msg_id();
                        PointerByReference pointerByReference = new PointerByReference();
                        int sys_config_pair_pack = CrimsonNative.sys_config_pair_pack(pointerByReference, getAndroidId(), cmsn_gen_msg_id);
                        byte[] byteArray = pointerByReference.getValue().getByteArray(0L, sys_config_pair_pack);
                        registerCallback(cmsn_gen_msg_id, connectResultCallback);
                        crimsonDevice2.bleClient.send(byteArray, cmsn_gen_msg_id);
                    } else {
                        SparseArray sparseArray2 = manager.device.scanner.manufacturerData;
                        byte[] bArr2 = sparseArray2 == null ? null : (byte[]) sparseArray2.get(21058);
                        if (bArr2 != null && bArr2.length >= 2 && bArr2[1] == 0) {
                            // A null saved address counts as a different device, so
                            // ValidatePairCallback receives true whenever the saved address is
                            // absent or differs from the current device's.
                            String loadAddress = UpdateHelper.loadAddress(manager.appContext, "last_mac", "brain device");
                            String deviceMac = BleDeviceManager.getDeviceMac(manager.device);
                            if (loadAddress == null || !loadAddress.equals(deviceMac)) {
                                sameDevice = false;
                            }
                            CrimsonDevice crimsonDevice3 = manager.device;
                            ValidatePairCallback validatePairCallback = new ValidatePairCallback(manager, !sameDevice);
                            crimsonDevice3.getClass();
                            int cmsn_gen_msg_id2 = CrimsonNative.cmsn_gen_msg_id();
                            PointerByReference pointerByReference2 = new PointerByReference();
                            int sys_config_validate_pair_info_pack = CrimsonNative.sys_config_validate_pair_info_pack(pointerByReference2, getAndroidId(), cmsn_gen_msg_id2);
                            byte[] byteArray2 = pointerByReference2.getValue().getByteArray(0L, sys_config_validate_pair_info_pack);
                            registerCallback(cmsn_gen_msg_id2, validatePairCallback);
                            crimsonDevice3.bleClient.send(byteArray2, cmsn_gen_msg_id2);
                        } else {
                            manager.eegStarting = false;
                            Log.w("BleDeviceManager", "Unknown device mode for pairing");
                        }
                    }
                } catch (Throwable th) {
                    Log.e("BleDeviceManager", "pairDevice error", th);
                    manager.eegStarting = false;
                }
            }
            // Reached after pairing starts or fails, so the scan timeout and retry bookkeeping
            // reset on every call with state 1.
            manager.cancelScanTimeout();
            manager.retryCount = 0;
            manager.lastMacResolved = false;
        }
        // Common tail for every state, including 0 and unknown values.
        ActivityRef activityRef = manager.uiListener;
        if (activityRef != null) {
            activityRef.onConnectionStateChanged(manager.connectionState);
        }
        manager.broadcastConnectivity();
        manager.broadcastDeviceInfo();
    }

    /**
     * Returns -1 and at once reports BleError(-160) through the callback when the state is not 1.
     * A return of 0 only means the bytes were handed to the BleClient after the callback was
     * registered under the new message id.
     */
    public final int sendConfig(int config, ResultCallback resultCallback) {
        if (this.connectivityState != 1) {
            resultCallback.onResult(new BleError(-160));
            return -1;
        }
        PointerByReference pointerByReference = new PointerByReference();
        int cmsn_gen_msg_id = CrimsonNative.cmsn_gen_msg_id();
        int sys_config_pack = CrimsonNative.sys_config_pack(pointerByReference, config, cmsn_gen_msg_id);
        byte[] byteArray = pointerByReference.getValue().getByteArray(0L, sys_config_pack);
        registerCallback(cmsn_gen_msg_id, resultCallback);
        this.bleClient.send(byteArray, cmsn_gen_msg_id);
        return 0;
    }
}
