package recorder;

import common.BleError;

/**
 * Decodes SEI (event) markers carried in the last value of each raw EEG sample: one character
 * code per sample (0 = none), a message "index:state" ends with '\n'. Returns the completed
 * marker as (code = index, message = state), else null.
 */
public final class StreamBuffer {
    private final StringBuilder pending = new StringBuilder();

    public void reset() {
        pending.setLength(0);
    }

    public BleError decode(float[] sample) {
        int c = Math.round(sample[sample.length - 1]);
        if (c <= 0) {
            return null;
        }
        if (c != '\n') {
            pending.append((char) c);
            return null;
        }
        String text = pending.toString();
        pending.setLength(0);
        int colon = text.indexOf(':');
        BleError sei = new BleError();
        try {
            sei.code = Integer.parseInt(colon < 0 ? text : text.substring(0, colon));
        } catch (NumberFormatException e) {
            return null;
        }
        sei.message = colon < 0 ? null : text.substring(colon + 1);
        return sei;
    }
}
