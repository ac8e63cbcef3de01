package tech.brainco.crimsonjna.bridge.c_2;

import com.sun.jna.Pointer;

/** Stand-in for the vendor SDK's EEG data struct: sequence number and sample values. */
public class a_2 {
    public int sequence_num;
    public int sample_rate;
    public int size;
    public Pointer eeg_data;
}
