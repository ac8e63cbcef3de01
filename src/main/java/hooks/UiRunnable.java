package hooks;

import app.ui.ActivityRef;

/** Run when the hub's server already runs: brings the UI up to the EEG manager's current state. */
public final class UiRunnable implements Runnable {
    public final ActivityRef ref;
    public final int kind;

    public UiRunnable(ActivityRef ref, int kind) {
        this.ref = ref;
        this.kind = kind;
    }

    @Override
    public void run() {
        ref.onConnectionStateChanged(ref.activity.bleManager.connectionState);
    }
}
