/*
 * Links MainActivity with the device dialog and the managers. Dialog and page requests call into
 * BleDeviceManager and the MIDI connector, and manager notices come back as dialog refreshes or
 * toasts on the UI thread. updateDialog copies the manager's current state into the dialog, and
 * while the dialog is open the refresher repeats that every second. hasStoragePermission blocks a
 * background caller on the activity's permission lock until an answer arrives or 30 seconds pass.
 */
package app.ui;

import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

import app.ble.BleDeviceManager;
import app.callbacks.StateUpdateTask;
import app.midi.BleMidiConnector;
import app.scan.DeviceManagerDialog;
import app.scan.MusicWebView;
import app.scan.UiCallback;
import app.tasks.DevicesUpdateTask;
import com.calrovo.musicbrain.MainActivity;
import device.CrimsonDevice;

/** The UI bridge built with MainActivity: page commands in, manager notices out. */
public final class ActivityRef implements UiCallback {

    public final MainActivity activity;
    /** While the device dialog shows, its EEG list and state follow the manager once a second. */
    public final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            DeviceManagerDialog dialog = activity.deviceDialog;
            if (dialog != null && dialog.isShowing()) {
                updateDialog();
                // Rescheduling only while the dialog shows makes the chain end by itself once the
                // dialog is hidden or gone.
                activity.mainHandler.postDelayed(this, 1000L);
            }
        }
    };

    public ActivityRef(MainActivity activity) {
        this.activity = activity;
    }

    public void onError(String message) {
        // runOnUiThread lets callers on any thread raise a toast.
        activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
    }

    public void showError(String code, String detail) {
        activity.runOnUiThread(() -> {
            // The detail is preferred and the code shows only when no detail is given; the dialog
            // also gets status 2 with that detail.
            Toast.makeText(activity, detail != null ? detail : code, Toast.LENGTH_SHORT).show();
            if (activity.deviceDialog != null) {
                activity.deviceDialog.setStatus(2, detail);
            }
        });
    }

    public void onStreamsActiveChanged(boolean active) {
        // Both notices redo the whole dialog update on the UI thread instead of changing single
        // fields.
        activity.runOnUiThread(this::updateDialog);
    }

    public void onConnectionStateChanged(int state) {
        activity.runOnUiThread(this::updateDialog);
    }

    /** EEG list, connected device, state, data readiness, device info, battery and scanning, from the manager. */
    public void updateDialog() {
        DeviceManagerDialog dialog = activity.deviceDialog;
        BleDeviceManager manager = activity.bleManager;
        if (dialog == null || manager == null) {
            return;
        }
        dialog.brainDevices = manager.getFoundDevices();
        dialog.scanning = manager.scanning.get();
        // Data counts as ready only while connectionState is 1 and streams are active.
        dialog.bindDevice(manager.device, manager.connectionState, manager.connectionState == 1 && manager.streamsActive,
                manager.deviceInfo, manager.batteryLevel);
    }

    public void openDeviceManager() {
        DeviceManagerDialog dialog = activity.deviceDialog;
        if (dialog == null) {
            dialog = new DeviceManagerDialog(activity);
            dialog.callbacks = this;
            activity.deviceDialog = dialog;
        }
        BleMidiConnector midi = activity.midiManager;
        // These run directly, not posted, so the dialog already holds the MIDI state, the device
        // list and the scanning flag when it is shown.
        new StateUpdateTask(this, midi.state, midi.detail, 1).run();
        new DevicesUpdateTask(this, 2, midi.getDevices()).run();
        new ScanningNotifier(this, midi.scanning, 0).run();
        dialog.show();
        // Removing any pending run first keeps a single refresh chain, even when the dialog is
        // opened again while it shows.
        activity.mainHandler.removeCallbacks(refresher);
        refresher.run();
    }

    public void startScan() {
        activity.bleManager.startScan(false);
        updateDialog();
    }

    public void stopScan() {
        activity.bleManager.stopScan();
        updateDialog();
    }

    public void connectDevice(String mac) {
        BleDeviceManager manager = activity.bleManager;
        for (Object found : manager.getFoundDevices()) {
            CrimsonDevice device = (CrimsonDevice) found;
            // MACs are compared ignoring case; the scan stops before connecting, and with no match
            // only the dialog is refreshed.
            if (mac.equalsIgnoreCase(BleDeviceManager.getDeviceMac(device))) {
                manager.stopScan();
                manager.connect(activity, device);
                break;
            }
        }
        updateDialog();
    }

    public void disconnectDevice() {
        activity.bleManager.disconnect();
    }

    public void clearCache() {
        MusicWebView container = activity.webContainer;
        container.webView.clearCache(true);
        // After the WebView's own cache is cleared, including its disk files, the top-level files
        // of the cache folder are deleted.
        for (File file : container.cache.listFiles()) {
            file.delete();
        }
    }

    /** Called off the UI thread: asks for the storage permission (code 101) and waits up to 30 s for the answer. */
    public boolean hasStoragePermission() {
        int sdk = Build.VERSION.SDK_INT;
        // For example, SDK 33 or higher asks for READ_MEDIA_IMAGES, 29 to 32 for
        // READ_EXTERNAL_STORAGE, and anything older for WRITE_EXTERNAL_STORAGE.
        String permission = sdk >= Build.VERSION_CODES.TIRAMISU ? "android.permission.READ_MEDIA_IMAGES"
                : sdk >= Build.VERSION_CODES.Q ? "android.permission.READ_EXTERNAL_STORAGE" : "android.permission.WRITE_EXTERNAL_STORAGE";
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        synchronized (activity.permissionLock) {
            // Reset under the lock before asking, so an answer left over from an earlier request
            // is not taken for this one.
            activity.permissionResult = null;
            activity.runOnUiThread(() -> ActivityCompat.requestPermissions(activity, new String[]{permission}, 101));
            long end = System.currentTimeMillis() + 30000L;
            while (activity.permissionResult == null && System.currentTimeMillis() < end) {
                try {
                    // The loop handles early wake-ups; Math.max keeps the wait above 0, because
                    // wait(0) would wait with no limit.
                    activity.permissionLock.wait(Math.max(1L, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    return false;
                }
            }
            // A timeout leaves permissionResult null, which counts as denied.
            return Boolean.TRUE.equals(activity.permissionResult);
        }
    }
}
