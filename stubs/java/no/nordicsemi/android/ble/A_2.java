package no.nordicsemi.android.ble;

/** Stand-in for the Nordic BLE library's TimeoutableRequest internals: set the handler, enqueue. */
public class A_2 extends x_2 {
    public o_2 handler;

    public A_2() {
        super(null);
    }

    public A_2 setRequestHandler(o_2 handler) {
        this.handler = handler;
        return this;
    }

    public void enqueue() {
        handler.enqueue(this);
    }
}
