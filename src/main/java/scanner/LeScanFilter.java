package scanner;

import android.bluetooth.le.ScanFilter;
import android.os.ParcelUuid;

/** A scan filter; a null field or a negative manufacturer id matches anything. */
public final class LeScanFilter {
    public final ScanFilter filter;

    public LeScanFilter(String name, String address, ParcelUuid serviceUuid, ParcelUuid uuidMask, ParcelUuid serviceDataUuid,
            byte[] serviceData, byte[] serviceDataMask, int manufacturerId, byte[] manufacturerData, byte[] manufacturerDataMask) {
        ScanFilter.Builder b = new ScanFilter.Builder().setDeviceName(name).setDeviceAddress(address);
        if (serviceUuid != null) b.setServiceUuid(serviceUuid, uuidMask);
        if (serviceDataUuid != null) b.setServiceData(serviceDataUuid, serviceData, serviceDataMask);
        if (manufacturerId >= 0) b.setManufacturerData(manufacturerId, manufacturerData, manufacturerDataMask);
        this.filter = b.build();
    }
}
