package tech.brainco.crimsonjna.bridge;

/** Stand-in for the headset vendor SDK's JNA callback type of the same name. */
public interface OnEEGStatsCallback extends com.sun.jna.Callback {
    void invoke(String deviceId, tech.brainco.crimsonjna.bridge.d_2.a_2 stats);
}
