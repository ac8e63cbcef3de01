/*
 * Acts by kind. Kind 7 fails the callback still registered for value. Every other kind logs value
 * as a contact state and also writes it to the device's recording bridge when one exists.
 */
package dispatch;

import android.util.Log;

import common.BleError;
import device.CrimsonDevice;
import device.ResultCallback;
import recording.RecordingManager;

/** Kind 7: a request still waiting after 5 s fails with a timeout; kind 9: the headset's contact state. */
public final class CallbackTask implements Runnable {
    public final int kind;
    public final int value;
    public final ResultCallback callback;
    public final CrimsonDevice device;

    /**
     * Each constructor fills only the fields its kind uses and leaves the other reference null, so
     * the kind must match the constructor used.
     */
    public CallbackTask(int msgId, ResultCallback callback, int kind) {
        this.kind = kind;
        this.value = msgId;
        this.callback = callback;
        this.device = null;
    }

    public CallbackTask(CrimsonDevice device, int state, int kind) {
        this.kind = kind;
        this.value = state;
        this.callback = null;
        this.device = device;
    }

    @Override
    public void run() {
        switch (kind) {
            case 7:
                // The two-argument remove succeeds only if this same callback is still registered.
                // A response already handled by ConfigResponseCallback therefore prevents a second
                // result from the timeout.
                if (CrimsonDevice.pendingCallbacks.remove(value, callback)) {
                    callback.onResult(new BleError(-3));
                }
                return;
            default:
                Log.i("BleDeviceManager", "contact state=" + value);
                RecordingManager recording = device.deviceManager.manager.bridge;
                if (recording != null) {
                    recording.writeDeviceLog("contact state=" + value);
                }
        }
    }
}
