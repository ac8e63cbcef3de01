package app.ui;

import app.scan.UiCallback;
import com.calrovo.musicbrain.MainActivity;

/** The UI bridge built with MainActivity: page commands in, manager notices out. */
public final class ActivityRef implements UiCallback {

    public final MainActivity activity;

    public ActivityRef(MainActivity activity) {
        this.activity = activity;
    }

    public void onError(String message) {
    }

    public void showError(String code, String detail) {
    }

    public void onStreamsActiveChanged(boolean active) {
    }

    public void onConnectionStateChanged(int state) {
    }

    public void openDeviceManager() {
    }

    public void startScan() {
    }

    public void stopScan() {
    }

    public void connectDevice(String mac) {
    }

    public void disconnectDevice() {
    }

    public void clearCache() {
    }

    public boolean hasStoragePermission() {
        return false;
    }
}
