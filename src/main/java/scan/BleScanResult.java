package scan;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

/** One scan result: device, advertisement record, signal strength. */
public final class BleScanResult {
    public final BluetoothDevice device;
    public final BleScanner scanRecord;
    public final int rssi;
    public final long timestampNanos;

    public BleScanResult(ScanResult result) {
        this.device = result.getDevice();
        this.scanRecord = new BleScanner(result.getScanRecord());
        this.rssi = result.getRssi();
        this.timestampNanos = result.getTimestampNanos();
    }
}
