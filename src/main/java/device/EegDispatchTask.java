/*
 * Main-thread handler for one EEG sample, posted by EegDataCallbackAdapter. Both types first
 * record the sample on the manager's EegRecorder, if there is one, and then forward data to the
 * RecordingManager bridge. Raw samples also pass through the manager's stream buffer, whose decode
 * may yield an SEI marker that is recorded and written to the bridge. Failures in decoding and in
 * bridge writes are logged, not rethrown.
 */
package device;

import android.util.Log;

import app.ble.BleDeviceManager;
import app.ble.ManagerHolder;
import recording.RecordingManager;
import common.BleError;
import eeg.EegRecorder;
import protocol.Message;
import protocol.MessageType;
import util.ErrorLogger;
import com.google.gson.JsonObject;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

public final class EegDispatchTask implements Runnable {
    // 0: raw EEG, also decoded for SEI markers; otherwise processed EEG
    public final int type;
    public final CrimsonDevice device;
    public final EegData data;

    public EegDispatchTask(CrimsonDevice crimsonDevice, EegData eegSample, int type) {
        this.type = type;
        this.device = crimsonDevice;
        this.data = eegSample;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 0:
                ManagerHolder holder = this.device.deviceManager;
                BleDeviceManager manager = holder.manager;
                EegData eegSample = this.data;
                EegRecorder eegRecorder = manager.eegRecorder;
                // Recording happens before decoding, so the raw sample is kept even if decoding
                // fails.
                if (eegRecorder != null) {
                    eegRecorder.record(new Message(MessageType.RAW_EEG, eegSample));
                }
                try {
                    float[] floatArray = eegSample.getRawValues();
                    // Null or empty raw arrays skip decoding entirely.
                    if (floatArray != null && floatArray.length > 0) {
                        BleError onSEI = manager.streamBuffer.decode(floatArray);
                        // A non-null result is treated as an SEI marker, with its code as the
                        // index and its message as the state; for example, code 3 with a null
                        // message records index 3 and a JSON null state.
                        if (onSEI != null) {
                            String str = onSEI.message;
                            int i = onSEI.code;
                            if (eegRecorder != null) {
                                JsonObject jsonMap = new JsonObject();
                                jsonMap.add("index", new JsonPrimitive(Integer.valueOf(i)));
                                jsonMap.add("state", str == null ? JsonNull.INSTANCE : new JsonPrimitive(str));
                                eegRecorder.record(new Message(MessageType.SEI, jsonMap));
                            }
                            // This inner catch only warns, which keeps bridge failures apart from
                            // decode failures; the outer catch logs those through ErrorLogger.
                            try {
                                RecordingManager recordingManager = manager.bridge;
                                if (recordingManager != null) {
                                    recordingManager.writeSei(i, str);
                                }
                            } catch (Throwable th) {
                                Log.w("BleDeviceManager", "dispatch onSEI failed: " + th.getMessage());
                            }
                        }
                    }
                    return;
                } catch (Throwable th2) {
                    ErrorLogger.logError(th2, new StringBuilder("SEI process failed: "), "BleDeviceManager");
                    return;
                }
            default:
                ManagerHolder holder2 = this.device.deviceManager;
                BleDeviceManager manager2 = holder2.manager;
                EegData eegSample2 = this.data;
                EegRecorder eegRecorder2 = manager2.eegRecorder;
                // Processed samples are recorded as EEG and written to the bridge without any
                // decoding.
                if (eegRecorder2 != null) {
                    eegRecorder2.record(new Message(MessageType.EEG, eegSample2));
                }
                try {
                    RecordingManager recordingManager2 = manager2.bridge;
                    if (recordingManager2 != null) {
                        recordingManager2.writeEeg(eegSample2);
                        return;
                    }
                    return;
                } catch (Throwable th3) {
                    ErrorLogger.logError(th3, new StringBuilder("dispatch onEEGData failed: "), "BleDeviceManager");
                    return;
                }
        }
    }
}
