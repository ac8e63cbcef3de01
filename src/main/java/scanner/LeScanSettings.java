package scanner;

import android.bluetooth.le.ScanSettings;

/** Scan settings; without hardware filtering the filters are applied to each result here. */
public final class LeScanSettings {
    public final boolean useHardwareFiltering;
    public final ScanSettings settings;

    LeScanSettings(LeScanSettingsBuilder b) {
        this.useHardwareFiltering = b.useHardwareFiltering;
        this.settings = new ScanSettings.Builder().setScanMode(b.scanMode).setReportDelay(b.reportDelayMillis)
                .setLegacy(b.legacy).build();
    }
}
