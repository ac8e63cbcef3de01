/*
 * Per-entry action over address-to-timestamp pairs that drops an address from SdkCore.foundDevices
 * and scanTimestamps when cutoffTime minus its timestamp exceeds 1500; for example, a cutoff of
 * 10000 removes 8400 but keeps 8500.
 */
package device;

import java.util.function.BiConsumer;

public final class StaleScanFilter implements BiConsumer<String, Long> {
    public final long cutoffTime;

    public StaleScanFilter(long cutoffTime) {
        this.cutoffTime = cutoffTime;
    }

    @Override // java.util.function.BiConsumer
    public final void accept(String address, Long lastSeen) {
        if (this.cutoffTime - lastSeen > 1500) {
            SdkCore.foundDevices.remove(address);
            SdkCore.scanTimestamps.remove(address);
        }
    }
}
