package no.nordicsemi.android.ble;

/** Stand-in for the Nordic BLE library's DisconnectRequest internals (type 3 = disconnect). */
public class q_2 extends A_2 {
    /**
     * The type is not stored.
     */
    public q_2(int type) {
    }
}
