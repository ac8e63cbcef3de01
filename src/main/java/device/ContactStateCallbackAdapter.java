/*
 * Native contact-state callback registered in CrimsonDevice.connect; invoke ignores the device id
 * and posts a CallbackTask with the device, the state and kind 9 to the main thread.
 */
package device;

import tech.brainco.crimsonjna.bridge.OnContactStateChangeCallback;

import dispatch.CallbackTask;

public final class ContactStateCallbackAdapter implements OnContactStateChangeCallback {
    public final CrimsonDevice device;

    public ContactStateCallbackAdapter(CrimsonDevice crimsonDevice) {
        this.device = crimsonDevice;
    }

    @Override // tech.brainco.crimsonjna.bridge.OnContactStateChangeCallback
    public final void invoke(String deviceId, int state) {
        DeviceSupport.runOnMainThread(new CallbackTask(this.device, state, 9));
    }
}
