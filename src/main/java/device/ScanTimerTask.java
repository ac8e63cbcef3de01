/*
 * Each run first lets StaleScanFilter prune SdkCore's maps against the current time. It then
 * passes a fresh list of the remaining found devices to the scan listener, if one is set.
 */
package device;

import java.util.ArrayList;
import java.util.TimerTask;

import app.ble.ManagerHolder;

/** Each second: drops devices not seen for 1.5 s and hands the rest to the scan listener. */
public final class ScanTimerTask extends TimerTask {
    @Override
    public void run() {
        SdkCore.scanTimestamps.forEach(new StaleScanFilter(System.currentTimeMillis()));
        ManagerHolder holder = SdkCore.scanListener;
        if (holder != null) {
            holder.onFoundDevices(new ArrayList<>(SdkCore.foundDevices.values()));
        }
    }
}
