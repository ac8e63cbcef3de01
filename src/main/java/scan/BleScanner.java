package scan;

import android.bluetooth.le.ScanRecord;
import android.util.SparseArray;

/** An advertisement record: manufacturer data by company id. */
public final class BleScanner {
    public final SparseArray manufacturerData;

    public BleScanner(ScanRecord record) {
        this.manufacturerData = record == null ? null : record.getManufacturerSpecificData();
    }
}
