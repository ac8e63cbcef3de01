/*
 * Receives a value from the native bridge and posts a ScoreDispatchTask carrying the device, the
 * value and this adapter's kind to the main thread through DeviceSupport.
 */
package device;

import tech.brainco.crimsonjna.bridge.OnAttentionCallback;

/** Kind 1 stable attention (score kind 1, attention), kind 0 instant attention (score kind 0). */
public final class AttentionCallbackAdapter implements OnAttentionCallback {
    public final CrimsonDevice device;
    public final int kind;

    public AttentionCallbackAdapter(CrimsonDevice device, int kind) {
        this.device = device;
        this.kind = kind;
    }

    @Override
    public void invoke(String deviceId, float value) {
        DeviceSupport.runOnMainThread(new ScoreDispatchTask(this.device, value, this.kind));
    }
}
