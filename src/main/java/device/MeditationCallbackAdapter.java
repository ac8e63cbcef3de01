/*
 * Native meditation callback that posts each value to the main thread as a ScoreDispatchTask with
 * kind 2, which takes that task's meditation branch.
 */
package device;

import tech.brainco.crimsonjna.bridge.OnMeditationCallback;

public final class MeditationCallbackAdapter implements OnMeditationCallback {
    public final CrimsonDevice device;

    public MeditationCallbackAdapter(CrimsonDevice crimsonDevice) {
        this.device = crimsonDevice;
    }

    @Override // tech.brainco.crimsonjna.bridge.OnMeditationCallback
    public final void invoke(String deviceId, float value) {
        DeviceSupport.runOnMainThread(new ScoreDispatchTask(this.device, value, 2));
    }
}
