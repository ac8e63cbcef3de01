/*
 * Lookup tables for drum pads. padNotes, padNames and padDisplayNames are parallel arrays of nine
 * entries, so index i gives one pad's MIDI note, key and label. noteNames holds the twelve pitch
 * classes starting at C, indexed by note % 12.
 */
package app.midi;

public abstract class DrumTables {
    public static final int[] padNotes = new int[]{49, 57, 42, 48, 47, 51, 38, 36, 43};
    public static final String[] padNames = new String[]{"LEFT_TOP_CYMBAL", "RIGHT_TOP_CYMBAL", "LEFT_CYMBAL", "LEFT_DRUM", "RIGHT_DRUM", "RIGHT_CYMBAL", "LOWER_LEFT_DRUM", "LOWER_CENTER_DRUM", "LOWER_RIGHT_DRUM"};
    public static final String[] padDisplayNames = new String[]{"\u5de6\u4e0a\u9572", "\u53f3\u4e0a\u9572", "\u5de6\u9572", "\u5de6\u9f13", "\u53f3\u9f13", "\u53f3\u9572", "\u5de6\u4e0b\u9f13", "\u4e2d\u4e0b\u9f13", "\u53f3\u4e0b\u9f13"};
    public static final String[] noteNames = new String[]{"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
}
