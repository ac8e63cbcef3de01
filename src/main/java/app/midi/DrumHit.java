/*
 * Immutable record of one drum hit, built by MidiParseTask and serialized with Gson under the
 * given JSON names as the payload of MIDI_DRUM_HIT messages.
 */
package app.midi;

import com.google.gson.annotations.SerializedName;

public final class DrumHit {
    @SerializedName("sequence")
    private final long sequence;
    @SerializedName("padIndex")
    private final Integer padIndex;
    @SerializedName("padKey")
    private final String padKey;
    @SerializedName("padName")
    private final String padName;
    @SerializedName("note")
    private final int note;
    @SerializedName("noteName")
    private final String noteName;
    @SerializedName("velocity")
    private final int velocity;
    @SerializedName("channel")
    private final int channel;
    @SerializedName("mapped")
    private final boolean mapped;
    @SerializedName("eventTimeNanos")
    private final String eventTimeNanos;
    @SerializedName("receivedAtMs")
    private final long receivedAtMs;

    public DrumHit(long sequence, int padIndex, int note, int velocity, int channel, long eventTimeNanos, long receivedAtMs) {
        // A negative padIndex marks a note that no pad uses; padIndex, padKey and padName are then
        // all null.
        boolean mapped = padIndex >= 0;
        this.sequence = sequence;
        this.padIndex = mapped ? padIndex : null;
        this.padKey = padIndex >= 0 && padIndex < DrumTables.padNames.length ? DrumTables.padNames[padIndex] : null;
        this.padName = padIndex >= 0 && padIndex < DrumTables.padDisplayNames.length ? DrumTables.padDisplayNames[padIndex] : null;
        this.note = note;
        // Octaves are numbered so that note 60 is C4. For note 61, 61 % 12 = 1 gives C#, and 61 /
        // 12 - 1 = 4, which makes C#4. Notes outside 0..127 become a question mark.
        this.noteName = note >= 0 && note <= 127 ? DrumTables.noteNames[note % 12] + (note / 12 - 1) : "?";
        this.velocity = velocity;
        this.channel = channel;
        this.mapped = mapped;
        // The nanosecond time is kept as a decimal string rather than a number.
        this.eventTimeNanos = String.valueOf(eventTimeNanos);
        this.receivedAtMs = receivedAtMs;
    }
}
