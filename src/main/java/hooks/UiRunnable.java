package hooks;

import app.ui.ActivityRef;

/** Run when the hub's server already runs: brings the UI up to the EEG manager's current state. */
public final class UiRunnable implements Runnable {
    public final ActivityRef ref;

    public UiRunnable(ActivityRef ref, int kind) {
        this.ref = ref;
    }

    @Override
    public void run() {
        ref.onConnectionStateChanged(ref.activity.bleManager.connectionState);
    }
}
