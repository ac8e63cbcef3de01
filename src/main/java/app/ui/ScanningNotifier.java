/*
 * Pushes a captured scanning flag to the device dialog as setScanning(2, flag) when run, and does
 * nothing before the dialog exists.
 */
package app.ui;

/** Shows the MIDI connector's scanning flag on the device dialog (kind 0). */
public final class ScanningNotifier implements Runnable {
    public final ActivityRef ref;
    public final boolean scanning;

    public ScanningNotifier(ActivityRef ref, boolean scanning, int kind) {
        this.ref = ref;
        this.scanning = scanning;
    }

    @Override
    public void run() {
        if (ref.activity.deviceDialog != null) {
            ref.activity.deviceDialog.setScanning(2, scanning);
        }
    }
}
