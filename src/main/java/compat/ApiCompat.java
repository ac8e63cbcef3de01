/*
 * Holds one static helper that registers a MIDI device callback on the given executor, limited to
 * byte-stream transport.
 */
package compat;

import android.media.midi.MidiManager;

import java.util.concurrent.Executor;

/** API 33 calls kept apart from their callers. */
public final class ApiCompat {
    private ApiCompat() {
    }

    public static void registerDeviceCallback(MidiManager midiManager, Executor executor, MidiManager.DeviceCallback callback) {
        midiManager.registerDeviceCallback(MidiManager.TRANSPORT_MIDI_BYTE_STREAM, executor, callback);
    }
}
