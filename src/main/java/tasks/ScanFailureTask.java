/*
 * Carries a BLE-MIDI scan error code to the connector. run() goes from the callback to its owner's
 * connector and reports a SCAN_FAILED disconnect whose detail is the fixed prefix followed by the
 * numeric code.
 */
package tasks;

import app.midi.BleScanCallback;

import util.ErrorLogger;

/** Reports a failed BLE-MIDI scan (kind 6) to the connector on the manager's handler. */
public final class ScanFailureTask implements Runnable {
    public final BleScanCallback callback;
    public final int errorCode;

    public ScanFailureTask(BleScanCallback callback, int errorCode, int kind) {
        this.callback = callback;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        callback.owner.connector.handleDisconnect("SCAN_FAILED", ErrorLogger.formatScanError(errorCode, "BLE-MIDI 扫描失败："));
    }
}
