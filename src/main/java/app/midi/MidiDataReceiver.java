/*
 * Receives raw MIDI bytes from the connected output ports. It copies the given slice and posts it
 * with its timestamp to the manager's handler as a MidiParseTask, so parsing runs on the handler's
 * thread.
 */
package app.midi;

import android.media.midi.MidiReceiver;

import java.util.Arrays;

public final class MidiDataReceiver extends MidiReceiver {
    public final BleMidiManager owner;

    public MidiDataReceiver(BleMidiManager owner) {
        this.owner = owner;
    }

    public void onSend(byte[] bytes, int offset, int count, long timestamp) {
        // Only the slice is copied: with offset 2 and count 3, bytes 2 to 4 are copied.
        byte[] copy = Arrays.copyOfRange(bytes, offset, count + offset);
        this.owner.handler.post(new MidiParseTask(this, copy, timestamp));
    }
}
