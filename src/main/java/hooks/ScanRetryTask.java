package hooks;

import com.calrovo.musicbrain.MainActivity;

/** Posted while a BLE scan runs: checks again whether the MIDI drum reconnect may start. */
public final class ScanRetryTask implements Runnable {
    public final MainActivity activity;

    public ScanRetryTask(MainActivity activity, int kind) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.ensureDeviceConnected();
    }
}
