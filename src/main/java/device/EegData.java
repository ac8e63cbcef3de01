/*
 * Copies the sequence number, the sample rate and size floats out of the given struct when it is
 * built; getRawValues returns that same array.
 */
package device;

/** One EEG sample packet: sequence number and values copied from the SDK struct. */
public final class EegData {
    public final int sequenceNumber;
    public final int sampleRate;
    public final float[] rawValues;

    public EegData(tech.brainco.crimsonjna.bridge.c_2.a_2 data) {
        this.sequenceNumber = data.sequence_num;
        this.sampleRate = data.sample_rate;
        // A size of 0 skips the pointer read entirely, so eeg_data is never read when there are no
        // samples.
        this.rawValues = data.size == 0 ? new float[0] : data.eeg_data.getFloatArray(0L, data.size);
    }

    public float[] getRawValues() {
        return rawValues;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }
}
