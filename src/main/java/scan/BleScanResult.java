package scan;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

/** One scan result: device and advertisement record. */
public final class BleScanResult {
    public final BluetoothDevice device;
    public final BleScanner scanRecord;

    public BleScanResult(ScanResult result) {
        this.device = result.getDevice();
        this.scanRecord = new BleScanner(result.getScanRecord());
    }
}
