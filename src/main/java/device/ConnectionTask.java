/*
 * Runnable carrying one of three device jobs, chosen by kind. Kind 0 publishes the device's
 * credentials and firmware version to the BLE manager and its UI, kind 1 only reads the manager
 * holder, and any other kind downloads a firmware changelog JSON. CrimsonDevice.initialize posts
 * kind 0 to the main thread and, while DeviceSupport.latestVersion is null, starts kind 2 on a new
 * thread. The changelog job fills the static latestVersion and firmwareUrl, then calls
 * checkFirmwareVersion.
 */
package device;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.callbacks.StateUpdateTask;
import app.ble.BleDeviceManager;
import app.ble.ManagerHolder;
import info.ConnectionInfo;
import app.ui.ActivityRef;

public final class ConnectionTask implements Runnable {
    // 0: publish device info, 1: orientation change, otherwise: fetch the firmware changelog
    public final int kind;
    public final CrimsonDevice device;

    public ConnectionTask(CrimsonDevice crimsonDevice, int orientation) {
        this.kind = 1;
        this.device = crimsonDevice;
    }

    public ConnectionTask(CrimsonDevice crimsonDevice, int kind, byte b) {
        this.kind = kind;
        this.device = crimsonDevice;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                CrimsonDevice crimsonDevice = this.device;
                ManagerHolder managerHolder = crimsonDevice.deviceManager;
                ConnectionInfo connectionInfo = new ConnectionInfo(crimsonDevice.appId, crimsonDevice.appSecret, crimsonDevice.clientId, crimsonDevice.clientSecret, crimsonDevice.firmwareVersion);
                managerHolder.getClass();
                Objects.toString(connectionInfo);
                BleDeviceManager bleDeviceManager = managerHolder.manager;
                // Set before the UI task and the broadcast below, so both read the new info.
                bleDeviceManager.deviceInfo = connectionInfo;
                ActivityRef activityRef = bleDeviceManager.uiListener;
                if (activityRef != null) {
                    activityRef.activity.runOnUiThread(new StateUpdateTask(activityRef, connectionInfo, bleDeviceManager.batteryLevel, 2));
                }
                bleDeviceManager.broadcastDeviceInfo();
                return;
            case 1:
                this.device.deviceManager.getClass();
                return;
            default:
                // Starts empty, so a failed download or parse leaves no keys; the first getString
                // below then throws, and the version check is skipped.
                JSONObject jSONObject = new JSONObject();
                try {
                    // This is a blocking network read, so this branch must run off the main
                    // thread, as initialize arranges.
                    URLConnection openConnection = new URL("https://updates.example/firmware/changelog.json").openConnection();
                    StringBuilder sb = new StringBuilder();
                    // readLine drops line breaks, which is harmless for JSON, where they are only
                    // whitespace between tokens.
                    try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(openConnection.getInputStream()))) {
                        while (true) {
                            String readLine = bufferedReader.readLine();
                            if (readLine == null) {
                                break;
                            } else {
                                sb.append(readLine);
                            }
                        }
                    }
                    jSONObject = new JSONObject(new JSONTokener(sb.toString()));
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // If url is missing, latestVersion is still set but firmwareUrl is not, and
                    // checkFirmwareVersion is never reached.
                    DeviceSupport.latestVersion = jSONObject.getString("latestVersion");
                    DeviceSupport.firmwareUrl = jSONObject.getString("url");
                    jSONObject.getString("details");
                    jSONObject.getString("detailsEN");
                    this.device.checkFirmwareVersion();
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
        }
    }
}
