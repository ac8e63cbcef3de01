/*
 * Turns raw MIDI bytes into channel messages, keeping parser state between parse calls so a
 * message split across two packets still completes. A status byte sets how many data bytes to
 * expect; running status lets later data bytes reuse the last channel status byte. Real-time bytes
 * are dropped, data inside SysEx is skipped until 0xF7, and system common messages are consumed
 * without producing output. The connector calls reset before each new connection.
 */
package app.midi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MidiParser {
    /**
     * Last channel status byte (0x80 to 0xEF), reused when a data byte arrives with no pending
     * status; -1 when none applies, and cleared by SysEx and system common bytes.
     */
    public int runningStatus = -1;
    public int statusByte = -1;
    public int expectedLength = 0;
    public int dataIndex = 0;
    /**
     * At most two data bytes are stored; dataIndex still counts any beyond that.
     */
    public final int[] dataBytes = new int[2];
    public boolean inSysEx = false;

    public final List<MidiMessage> parse(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return Collections.<MidiMessage>emptyList();
        }
        int length = bytes.length;
        if (length < 0 || length > bytes.length) {
            throw new IllegalArgumentException("Invalid MIDI byte range");
        }
        ArrayList<MidiMessage> messages = new ArrayList<MidiMessage>();
        // Example: 90 24 64 24 00 gives a note-on on channel 1, note 36, velocity 100; the second
        // 24 reuses 0x90 by running status and its velocity 0 makes it a note-off.
        for (int i = 0; i < length; i++) {
            int value = bytes[i] & 0xFF;

            // Real-time messages carry no data and are skipped
            if (value >= 0xF8) {
                continue;
            }

            // Any status byte other than 0xF0 ends SysEx.
            if ((value & 0x80) != 0) {
                if (value == 0xF0) {
                    inSysEx = true;
                    statusByte = -1;
                    expectedLength = 0;
                    dataIndex = 0;
                    runningStatus = -1;
                    continue;
                }
                if (value == 0xF7) {
                    inSysEx = false;
                    statusByte = -1;
                    expectedLength = 0;
                    dataIndex = 0;
                    runningStatus = -1;
                    continue;
                }
                inSysEx = false;
                if (value >= 0x80 && value <= 0xEF) {
                    runningStatus = value;
                    setRunningStatus(value);
                } else {
                    // System common message: 0xF1 and 0xF3 take one data byte, 0xF2 takes two
                    runningStatus = -1;
                    statusByte = value;
                    expectedLength = value == 0xF1 || value == 0xF3 ? 1 : value == 0xF2 ? 2 : 0;
                    dataIndex = 0;
                    if (expectedLength == 0) {
                        statusByte = -1;
                    }
                }
                continue;
            }

            if (inSysEx) {
                continue;
            }
            // A data byte with no pending status starts a new message under running status, or is
            // dropped if there is none.
            if (statusByte == -1) {
                if (runningStatus == -1) {
                    continue;
                }
                setRunningStatus(runningStatus);
            }
            if (dataIndex < dataBytes.length) {
                dataBytes[dataIndex] = value;
            }
            dataIndex++;
            if (dataIndex == expectedLength) {
                // Completed system common messages produce no output; only the counters are
                // cleared.
                if (statusByte >= 0x80 && statusByte <= 0xEF) {
                    int note = dataBytes[0];
                    // Program change and channel pressure carry one data byte, so velocity is null
                    // and note holds their single value.
                    Integer velocity = expectedLength == 2 ? Integer.valueOf(dataBytes[1]) : null;
                    int command = statusByte & 0xF0;
                    int type;
                    int velocityValue = velocity == null ? -1 : velocity.intValue();
                    switch (command) {
                        case 0x80:
                            type = 2;
                            break;
                        case 0x90:
                            // Note-on with velocity 0 counts as note-off
                            type = velocityValue == 0 ? 2 : 1;
                            break;
                        case 0xA0:
                            type = 4;
                            break;
                        case 0xB0:
                            type = 3;
                            break;
                        case 0xC0:
                            type = 5;
                            break;
                        case 0xD0:
                            type = 6;
                            break;
                        default:
                            type = 7;
                            break;
                    }
                    // The channel is the low nibble plus one, so 0x90 maps to channel 1 and 0x9F
                    // to 16.
                    messages.add(new MidiMessage(type, (statusByte & 0x0F) + 1, note, velocity));
                    // Re-arms with running status so the next data byte starts a fresh message of
                    // the same kind.
                    setRunningStatus(runningStatus);
                } else {
                    statusByte = -1;
                    expectedLength = 0;
                    dataIndex = 0;
                }
            }
        }
        return messages;
    }

    public final void setRunningStatus(int status) {
        statusByte = status;
        int command = status & 0xF0;
        // Program change (0xC0) and channel pressure (0xD0) take one data byte; every other
        // channel command takes two.
        expectedLength = command == 0xC0 || command == 0xD0 ? 1 : 2;
        dataIndex = 0;
    }

    public final void reset() {
        runningStatus = -1;
        statusByte = -1;
        expectedLength = 0;
        dataIndex = 0;
        inSysEx = false;
    }
}
