package scan;

import java.util.ArrayList;

/** Scan results handed on from the platform scanner. */
public abstract class BleScanCallback {
    public void onScanResult(int callbackType, BleScanResult result) {
    }

    public void onBatchScanResults(ArrayList results) {
    }

    public void onScanFailed(int errorCode) {
    }
}
