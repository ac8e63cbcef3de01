/*
 * Receives scan events. Each named result is stored under its address with the current time, and
 * batch results are only logged as unexpected. A failure is mapped to a BleError, reported to the
 * listener's BleDeviceManager and its UI listener, and then ends the scan state.
 */
package device;

import android.bluetooth.le.ScanCallback;
import android.util.Log;

import java.util.ArrayList;

import app.ble.BleDeviceManager;
import app.ble.ManagerHolder;
import app.ui.ActivityRef;
import common.BleError;
import util.ErrorLogger;
import scan.BleScanCallback;
import scan.BleScanResult;

/**
 * Records named scan results by address in SdkCore's device and timestamp maps.
 */
public final class SdkScanCallback extends BleScanCallback {
    @Override // scan.BleScanCallback
    public final void onBatchScanResults(ArrayList arrayList) {
        // Logged at level 4, so it appears even with SdkCore's default log level of 2.
        SdkCore.log(4, "CrimsonSDK", "The <onBatchScanResults> method should not be called");
    }

    @Override // scan.BleScanCallback
    public final void onScanFailed(int errorCode) {
        BleError bleError;
        // Failure codes 2, 3 and 4 map to fixed BleError codes. Any other code becomes -1 with a
        // formatted message.
        if (errorCode != ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
            if (errorCode != ScanCallback.SCAN_FAILED_INTERNAL_ERROR) {
                if (errorCode != ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED) {
                    // An unmapped platform code, such as 5, gives code -1 and a message built by
                    // ErrorLogger with this prefix.
                    String formatScanError = ErrorLogger.formatScanError(errorCode, "Unknown scan error:");
                    bleError = new BleError();
                    bleError.code = -1;
                    bleError.message = formatScanError;
                } else {
                    bleError = new BleError(-65);
                }
            } else {
                // For example, SCAN_FAILED_INTERNAL_ERROR becomes code -64 with BleError's text
                // "Scan failed: internal error".
                bleError = new BleError(-64);
            }
        } else {
            bleError = new BleError(-128);
        }
        String str = bleError.message;
        ManagerHolder managerHolder = SdkCore.scanListener;
        // Without an active holder the error is not reported, but scan state is still cleared
        // below.
        if (managerHolder != null) {
            managerHolder.getClass();
            Log.e("BleDeviceManager", "Scan error: " + str);
            BleDeviceManager manager = managerHolder.manager;
            // The same prefixed text goes to the manager's broadcast and, when a UI listener
            // exists, to its onError.
            manager.broadcastError("扫描失败: " + str);
            // Resetting manager.scanning keeps the manager's flag in line with SdkCore.isScanning,
            // which clearScanState resets just after.
            manager.scanning.set(false);
            ActivityRef activityRef = manager.uiListener;
            if (activityRef != null) {
                activityRef.onError("扫描失败: " + str);
            }
        }
        SdkCore.clearScanState();
    }

    @Override // scan.BleScanCallback
    public final void onScanResult(int i, BleScanResult bleScanResult) {
        String name = bleScanResult.device.getName();
        // Devices with no name are ignored. A repeat sighting overwrites the stored result and
        // refreshes the timestamp that StaleScanFilter compares against.
        if (name != null) {
            String address = bleScanResult.device.getAddress();
            SdkCore.log(1, "CrimsonSDK", "onScanResult, address: " + address + ", name: " + name);
            long currentTimeMillis = System.currentTimeMillis();
            SdkCore.foundDevices.put(address, bleScanResult);
            SdkCore.scanTimestamps.put(address, Long.valueOf(currentTimeMillis));
        }
    }
}
