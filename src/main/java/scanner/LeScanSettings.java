package scanner;

import android.bluetooth.le.ScanSettings;

/** Scan settings; without hardware filtering the filters are applied to each result here. */
public final class LeScanSettings {
    public final boolean useHardwareFiltering;
    public final ScanSettings settings;

    LeScanSettings(LeScanSettingsBuilder builder) {
        this.useHardwareFiltering = builder.useHardwareFiltering;
        this.settings = new ScanSettings.Builder().setScanMode(builder.scanMode).setReportDelay(builder.reportDelayMillis)
                .setLegacy(builder.legacy).build();
    }
}
