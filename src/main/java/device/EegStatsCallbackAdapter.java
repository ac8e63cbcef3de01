package device;

import tech.brainco.crimsonjna.bridge.OnEEGStatsCallback;

import app.tasks.DevicesUpdateTask;

public final class EegStatsCallbackAdapter implements OnEEGStatsCallback {
    public final CrimsonDevice device;

    public EegStatsCallbackAdapter(CrimsonDevice crimsonDevice) {
        this.device = crimsonDevice;
    }

    @Override // tech.brainco.crimsonjna.bridge.OnEEGStatsCallback
    public final void invoke(String deviceId, tech.brainco.crimsonjna.bridge.d_2.a_2 stats) {
        // The six band powers are copied into BrainwaveData on the native callback thread, then
        // posted to the main thread.
        BrainwaveData eegStatsData = new BrainwaveData(stats.delta, stats.theta, stats.alpha, stats.lowBeta, stats.highBeta, stats.gamma);
        DeviceSupport.runOnMainThread(new DevicesUpdateTask(this.device, 14, eegStatsData));
    }
}
