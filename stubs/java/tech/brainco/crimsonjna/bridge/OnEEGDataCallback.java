package tech.brainco.crimsonjna.bridge;

/** Stand-in for the headset vendor SDK's JNA callback type of the same name. */
public interface OnEEGDataCallback extends com.sun.jna.Callback {
    void invoke(String deviceId, tech.brainco.crimsonjna.bridge.c_2.a_2 data);
}
