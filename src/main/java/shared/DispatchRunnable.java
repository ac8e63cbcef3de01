package shared;

import app.midi.BleMidiManager;

/** A runnable that acts on its target by kind: 12 ends a BLE-MIDI scan when its 12 s are up. */
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 12) {
            // A pending reconnect that found nothing is reported by handleDisconnect.
            BleMidiManager manager = (BleMidiManager) target;
            manager.stopScan();
            manager.connector.handleDisconnect(null, null);
        }
    }
}
