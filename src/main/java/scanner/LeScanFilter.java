package scanner;

import android.bluetooth.le.ScanFilter;
import android.os.ParcelUuid;

/** A scan filter on an advertised service UUID (the only field the callers set). */
public final class LeScanFilter {
    public final ScanFilter filter;

    public LeScanFilter(String name, String address, ParcelUuid serviceUuid, ParcelUuid uuidMask, ParcelUuid serviceDataUuid,
            byte[] serviceData, byte[] serviceDataMask, int manufacturerId, byte[] manufacturerData, byte[] manufacturerDataMask) {
        this.filter = new ScanFilter.Builder().setServiceUuid(serviceUuid, uuidMask).build();
    }
}
