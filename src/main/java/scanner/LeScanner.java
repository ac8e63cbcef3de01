package scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import scan.BleScanCallback;
import scan.BleScanResult;

/** Runs scans on the platform BLE scanner and hands results to a BleScanCallback on the given handler. */
public final class LeScanner {
    private static final LeScanner instance = new LeScanner();
    private final Map<BleScanCallback, ScanCallback> scans = new HashMap<>();

    public static LeScanner getInstance() {
        return instance;
    }

    private static BluetoothLeScanner platform() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            throw new IllegalStateException("BT le scanner not available");
        }
        return scanner;
    }

    public synchronized void startScan(List<LeScanFilter> filters, LeScanSettings settings, BleScanCallback callback, Handler handler) {
        BluetoothLeScanner scanner = platform();
        List<ScanFilter> platformFilters = new ArrayList<>();
        for (LeScanFilter f : filters) platformFilters.add(f.filter);
        ScanCallback wrapper = new ScanCallback() {
            boolean matches(ScanResult result) {
                if (settings.useHardwareFiltering || platformFilters.isEmpty()) return true;
                for (ScanFilter f : platformFilters) if (f.matches(result)) return true;
                return false;
            }

            @Override
            public void onScanResult(int type, ScanResult result) {
                if (matches(result)) handler.post(() -> callback.onScanResult(type, new BleScanResult(result)));
            }

            @Override
            public void onScanFailed(int errorCode) {
                handler.post(() -> callback.onScanFailed(errorCode));
            }
        };
        scanner.startScan(settings.useHardwareFiltering ? platformFilters : new ArrayList<>(), settings.settings, wrapper);
        scans.put(callback, wrapper);
    }

    public synchronized void stopScan(BleScanCallback callback) {
        ScanCallback wrapper = scans.remove(callback);
        if (wrapper != null) {
            platform().stopScan(wrapper);
        }
    }
}
