package app.ui;

/** Shows the MIDI connector's scanning flag on the device dialog (kind 0). */
public final class ConnectedNotifier implements Runnable {
    public final ActivityRef ref;
    public final boolean scanning;

    public ConnectedNotifier(ActivityRef ref, boolean scanning, int kind) {
        this.ref = ref;
        this.scanning = scanning;
    }

    @Override
    public void run() {
        if (ref.activity.eegBroadcaster != null) {
            ref.activity.eegBroadcaster.setScanning(2, scanning);
        }
    }
}
