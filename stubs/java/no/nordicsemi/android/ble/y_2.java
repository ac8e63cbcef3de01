package no.nordicsemi.android.ble;

/** Stand-in for the Nordic BLE library's RequestQueue internals. */
public class y_2 extends x_2 {
    public y_2() {
        super(null);
    }
}
