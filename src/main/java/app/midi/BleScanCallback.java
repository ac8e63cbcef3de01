/*
 * Forwards BLE scan results, single or batched, to BleMidiManager.notifyScanResult. On failure it
 * clears the owner's scanning flag, cancels its timeout and posts a ScanFailureTask with the error
 * code to the owner's handler.
 */
package app.midi;

import tasks.ScanFailureTask;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.List;

public final class BleScanCallback extends ScanCallback {
    public final BleMidiManager owner;

    public BleScanCallback(BleMidiManager owner) {
        this.owner = owner;
    }

    public void onBatchScanResults(List<ScanResult> results) {
        if (results != null) {
            for (ScanResult result : results) {
                BleMidiManager.notifyScanResult(this.owner, result);
            }
        }
    }

    public void onScanFailed(int errorCode) {
        // Cleared before posting, so a later stopScan finds no scan to stop.
        this.owner.scanning = false;
        this.owner.handler.removeCallbacks(this.owner.scanTimeout);
        this.owner.handler.post(new ScanFailureTask(this, errorCode, 6));
    }

    public void onScanResult(int callbackType, ScanResult scanResult) {
        BleMidiManager.notifyScanResult(this.owner, scanResult);
    }
}
