/*
 * Holds static state shared by the scan classes. SdkScanCallback fills foundDevices and
 * scanTimestamps, and ScanTimerTask prunes and reads them. stopScan or a scan failure empties both
 * through clearScanState.
 */
package device;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import app.ble.ManagerHolder;
import scan.BleScanResult;
import scanner.LeScanner;

/** The SDK's static core: logging, scan state and control, the adapter-state receiver. */
public final class SdkCore {
    /**
     * Messages at or above this level are logged. With the default of 2, level 1 send logs are
     * dropped while level 2 and level 4 messages appear, unless debugEnabled lets everything
     * through.
     */
    public static int logLevel = 2;
    public static boolean debugEnabled;
    public static boolean isScanning;
    public static final String brand = Build.BRAND;
    public static Context appContext;
    public static ManagerHolder scanListener;
    public static final Map<String, BleScanResult> foundDevices = new ConcurrentHashMap<>();
    public static final Map<String, Long> scanTimestamps = new ConcurrentHashMap<>();
    public static Timer scanTimer;
    public static SdkScanCallback scanCallback = new SdkScanCallback();

    /** Bluetooth turned off: the scan ends and a linked headset is lost. */
    public static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 is the fallback when the intent has no state extra; the state is passed on to the
            // holder unchanged, whatever its value.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            log(2, "CrimsonSDK", "bluetooth state=" + state);
            ManagerHolder holder = scanListener;
            if (holder != null) {
                holder.onBluetoothStateChanged(state);
            }
        }
    };

    public static void log(int level, String tag, String msg) {
        if (level >= logLevel || debugEnabled) {
            Log.i(tag, msg);
        }
    }

    public static void stopScan() {
        // The platform stop is attempted only while isScanning is set; clearScanState runs in
        // either case.
        if (isScanning) {
            log(2, "CrimsonSDK", "stopScan");
            try {
                LeScanner.getInstance().stopScan(scanCallback);
            } catch (Exception e) {
                log(2, "CrimsonSDK", "scanner stopScan" + e);
            }
        }
        clearScanState();
    }

    public static void clearScanState() {
        isScanning = false;
        // Cancelling and nulling the timer stops ScanTimerTask from delivering further lists once
        // the scan state is cleared.
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
        foundDevices.clear();
        scanTimestamps.clear();
    }
}
