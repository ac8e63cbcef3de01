package scan;

import android.bluetooth.le.ScanRecord;
import android.util.SparseArray;

/** An advertisement record: manufacturer data by company id, advertised name. */
public final class BleScanner {
    public final SparseArray manufacturerData;
    public final String deviceName;

    public BleScanner(ScanRecord record) {
        this.manufacturerData = record == null ? null : record.getManufacturerSpecificData();
        this.deviceName = record == null ? null : record.getDeviceName();
    }
}
