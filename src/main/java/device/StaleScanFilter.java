package device;

import java.util.function.BiConsumer;

/**
 * Called once per address and last-seen time. A device seen at 1000 ms with a cutoff of 2600 ms
 * (1600 > 1500) is removed from both maps.
 */
public final class StaleScanFilter implements BiConsumer {
    public final long cutoffTime;

    public StaleScanFilter(long j) {
        this.cutoffTime = j;
    }

    @Override // java.util.function.BiConsumer
    public final void accept(Object obj, Object obj2) {
        String str = (String) obj;
        long longValue = ((Long) obj2).longValue();
        if (this.cutoffTime - longValue > 1500) {
            SdkCore.foundDevices.remove(str);
            SdkCore.scanTimestamps.remove(str);
        }
    }
}
