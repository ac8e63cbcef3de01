package scanner;

public final class LeScanSettingsBuilder {
    public boolean useHardwareFiltering = true;
    public long reportDelayMillis;
    public long intervalMillis;
    public boolean legacy = true;
    public int scanMode;

    public LeScanSettings build() {
        return new LeScanSettings(this);
    }
}
