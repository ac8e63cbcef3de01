/*
 * Native EEG callback registered twice in CrimsonDevice.connect, with kind 0 for raw data and 1
 * for processed data. Each call converts the native record to EegData on the calling thread and
 * posts an EegDispatchTask of the matching type to the main thread, where type 0 also runs SEI
 * decoding.
 */
package device;

import tech.brainco.crimsonjna.bridge.OnEEGDataCallback;

public final class EegDataCallbackAdapter implements OnEEGDataCallback {
    // 0: raw EEG, otherwise processed EEG
    public final int kind;
    public final CrimsonDevice device;

    public EegDataCallbackAdapter(CrimsonDevice crimsonDevice, int kind) {
        this.kind = kind;
        this.device = crimsonDevice;
    }

    @Override // tech.brainco.crimsonjna.bridge.OnEEGDataCallback
    public final void invoke(String deviceId, tech.brainco.crimsonjna.bridge.c_2.a_2 rawData) {
        switch (this.kind) {
            case 0:
                EegData eegSample = new EegData(rawData);
                DeviceSupport.runOnMainThread(new EegDispatchTask(this.device, eegSample, 0));
                return;
            default:
                DeviceSupport.runOnMainThread(new EegDispatchTask(this.device, new EegData(rawData), 1));
                return;
        }
    }
}
