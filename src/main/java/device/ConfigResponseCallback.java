/*
 * Moves to the main thread, then removes the callback registered under msgId from
 * CrimsonDevice.pendingCallbacks. Error 0 is reported as a null result; any other code is reported
 * as a BleError built from that code.
 */
package device;

import common.BleError;
import tech.brainco.crimsonjna.bridge.OnConfigRespCallback;

/** A sys, AFE or IMU config response: the callback waiting on its message id gets the result. */
public final class ConfigResponseCallback implements OnConfigRespCallback {
    @Override
    public void invoke(String deviceId, int msgId, int error) {
        DeviceSupport.runOnMainThread(() -> {
            ResultCallback callback = (ResultCallback) CrimsonDevice.pendingCallbacks.remove(msgId);
            if (callback != null) {
                callback.onResult(error == 0 ? null : new BleError(error));
            }
        });
    }
}
