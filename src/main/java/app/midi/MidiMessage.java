/*
 * Immutable holder for one parsed MIDI message, typed as the class comment lists; velocity is an
 * Integer and may be null.
 */
package app.midi;

/**
 * One parsed MIDI channel message. type: 1 note-on, 2 note-off, 3 control change, 4 poly
 * aftertouch, 5 program change, 6 channel aftertouch, 7 other. channel is 1 to 16.
 */
public final class MidiMessage {
    public final int type;
    public final int channel;
    public final int note;
    public final Integer velocity;

    public MidiMessage(int type, int channel, int note, Integer velocity) {
        this.type = type;
        this.channel = channel;
        this.note = note;
        this.velocity = velocity;
    }
}
