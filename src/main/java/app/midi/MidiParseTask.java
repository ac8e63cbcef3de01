/*
 * Parses one chunk of MIDI bytes with the connector's parser and turns each message of type 1 that
 * carries a velocity into a DrumHit. Each hit is broadcast as MIDI_DRUM_HIT to the connector's
 * statusObserver. The task runs on the manager's handler, one task per chunk posted by
 * MidiDataReceiver, and uses the connector's lastEventTime counter as the hit sequence number.
 */
package app.midi;

import android.os.SystemClock;

import java.util.List;

import protocol.Message;
import protocol.MessageType;

import app.websocket.EegWebSocketHub;

import util.ErrorLogger;

public final class MidiParseTask implements Runnable {
    public final long timestampNanos;
    public final byte[] data;
    public final MidiDataReceiver receiver;

    public MidiParseTask(MidiDataReceiver receiver, byte[] data, long timestampNanos) {
        this.receiver = receiver;
        this.data = data;
        this.timestampNanos = timestampNanos;
    }

    public void run() {
        MidiDataReceiver receiver = this.receiver;
        byte[] data = this.data;
        long timestampNanos = this.timestampNanos;
        BleMidiConnector bleMidiConnector = receiver.owner.connector;
        try {
            List<MidiMessage> messages = bleMidiConnector.parser.parse(data);
            for (MidiMessage midiMessage : messages) {
                long eventTime;
                DrumHit drumHit;
                if (midiMessage.type != 1 || midiMessage.velocity == null) continue;
                int velocity = midiMessage.velocity;
                int note = midiMessage.note;
                // Linear search for the note in padNotes, giving -1 when no pad uses it; note 60,
                // for example, is not in the table, so its hit is unmapped.
                int padIndex = -1;
                for (int i = 0; i < DrumTables.padNotes.length; ++i) {
                    if (DrumTables.padNotes[i] != note) continue;
                    padIndex = i;
                    break;
                }
                // The counter advances for each hit before the observer check, so a hit dropped
                // for lack of an observer still uses up a number.
                long sequence = bleMidiConnector.lastEventTime + 1L;
                bleMidiConnector.lastEventTime = sequence;
                // The MIDI timestamp is used when it is positive; zero or less falls back to
                // elapsedRealtimeNanos taken at parse time.
                if (timestampNanos > 0L) {
                    eventTime = timestampNanos;
                    drumHit = new DrumHit(sequence, padIndex, note, velocity, midiMessage.channel, eventTime, System.currentTimeMillis());
                    EegWebSocketHub observer = bleMidiConnector.statusObserver;
                    // With no observer the hit is built but not sent.
                    if (observer == null) continue;
                    observer.broadcast(new Message(MessageType.MIDI_DRUM_HIT, drumHit));
                    continue;
                }
                eventTime = SystemClock.elapsedRealtimeNanos();
                drumHit = new DrumHit(sequence, padIndex, note, velocity, midiMessage.channel, eventTime, System.currentTimeMillis());
                EegWebSocketHub observer = bleMidiConnector.statusObserver;
                if (observer == null) continue;
                observer.broadcast(new Message(MessageType.MIDI_DRUM_HIT, drumHit));
            }
        }
        catch (Throwable t) {
            // A failure anywhere drops the rest of this chunk's messages and is only logged.
            ErrorLogger.logError(t, new StringBuilder("Parse MIDI data failed: "), "MidiDrumManager");
        }
    }
}
