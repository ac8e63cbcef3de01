/*
 * Main-thread handler for a single score from the native callbacks. Each kind records to the
 * manager's EegRecorder when one exists. Attention and meditation are then also written to the
 * RecordingManager bridge, with bridge failures logged through ErrorLogger instead of thrown.
 * MeditationCallbackAdapter uses kind 2, which lands in the default branch.
 */
package device;

import app.ble.BleDeviceManager;
import app.ble.ManagerHolder;
import eeg.EegRecorder;
import protocol.Message;
import protocol.MessageType;
import util.ErrorLogger;
import recording.RecordingManager;

public final class ScoreDispatchTask implements Runnable {
    // 0: ADHD score, 1: attention, otherwise: meditation
    public final int kind;
    public final CrimsonDevice device;
    public final float value;

    public ScoreDispatchTask(CrimsonDevice crimsonDevice, float value, int kind) {
        this.kind = kind;
        this.device = crimsonDevice;
        this.value = value;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            // ADHD scores are only recorded, as a boxed float, and never sent to the bridge.
            case 0:
                EegRecorder eegRecorder = this.device.deviceManager.manager.eegRecorder;
                if (eegRecorder != null) {
                    eegRecorder.record(new Message(MessageType.ADHD, Float.valueOf(this.value)));
                    return;
                }
                return;
            case 1:
                ManagerHolder holder = this.device.deviceManager;
                BleDeviceManager manager = holder.manager;
                float f = this.value;
                EegRecorder eegRecorder2 = manager.eegRecorder;
                if (eegRecorder2 != null) {
                    // The recorder gets the score rounded to an int while the bridge gets the raw
                    // float; for example, 72.5 is recorded as 73 and written as 72.5.
                    eegRecorder2.record(new Message(MessageType.ATTENTION, Integer.valueOf(Math.round(f))));
                }
                try {
                    RecordingManager recordingManager = manager.bridge;
                    if (recordingManager != null) {
                        recordingManager.writeAttention(f);
                        return;
                    }
                    return;
                } catch (Throwable th) {
                    ErrorLogger.logError(th, new StringBuilder("dispatch onAttention failed: "), "BleDeviceManager");
                    return;
                }
            default:
                ManagerHolder holder2 = this.device.deviceManager;
                BleDeviceManager manager2 = holder2.manager;
                float f2 = this.value;
                EegRecorder eegRecorder3 = manager2.eegRecorder;
                if (eegRecorder3 != null) {
                    // Same split as for attention: rounded for the recorder, unrounded for
                    // writeMeditation.
                    eegRecorder3.record(new Message(MessageType.MEDITATION, Integer.valueOf(Math.round(f2))));
                }
                try {
                    RecordingManager recordingManager2 = manager2.bridge;
                    if (recordingManager2 != null) {
                        recordingManager2.writeMeditation(f2);
                        return;
                    }
                    return;
                } catch (Throwable th2) {
                    ErrorLogger.logError(th2, new StringBuilder("dispatch onMeditation failed: "), "BleDeviceManager");
                    return;
                }
        }
    }
}
