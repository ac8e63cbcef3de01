package device;

import tech.brainco.crimsonjna.bridge.OnEEGDataCallback;

/**
 * connect registers this adapter twice: kind 0 for raw EEG and kind 1 for processed EEG.
 */
public final class EegDataCallbackAdapter implements OnEEGDataCallback {
    // 0: raw EEG, otherwise processed EEG
    public final int kind;
    public final CrimsonDevice device;

    public EegDataCallbackAdapter(CrimsonDevice crimsonDevice, int i) {
        this.kind = i;
        this.device = crimsonDevice;
    }

    @Override // tech.brainco.crimsonjna.bridge.OnEEGDataCallback
    public final void invoke(String str, tech.brainco.crimsonjna.bridge.c_2.a_2 rawData) {
        CrimsonDevice crimsonDevice;
        EegDispatchTask eegDispatchTask;
        switch (this.kind) {
            case 0:
                CrimsonDevice crimsonDevice2 = this.device;
                // Only raw samples become EegDispatchTask type 0, the only path that decodes SEI
                // markers.
                EegData eegSample = new EegData(rawData);
                DeviceSupport.runOnMainThread(new EegDispatchTask(crimsonDevice2, eegSample, 0));
                return;
            default:
                crimsonDevice = this.device;
                eegDispatchTask = new EegDispatchTask(crimsonDevice, new EegData(rawData), 1);
                DeviceSupport.runOnMainThread(eegDispatchTask);
                return;
        }
    }
}
