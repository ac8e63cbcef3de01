/*
 * Native orientation callback that posts a ConnectionTask to the main thread through its
 * two-argument constructor, which always sets kind 1 whatever orientation is passed.
 */
package device;

import tech.brainco.crimsonjna.bridge.OnOrientationChangeCallback;

public final class OrientationCallbackAdapter implements OnOrientationChangeCallback {
    public final CrimsonDevice device;

    public OrientationCallbackAdapter(CrimsonDevice crimsonDevice) {
        this.device = crimsonDevice;
    }

    @Override // tech.brainco.crimsonjna.bridge.OnOrientationChangeCallback
    public final void invoke(String deviceId, int orientation) {
        DeviceSupport.runOnMainThread(new ConnectionTask(this.device, orientation));
    }
}
