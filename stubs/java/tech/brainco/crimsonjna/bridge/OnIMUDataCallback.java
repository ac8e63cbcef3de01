package tech.brainco.crimsonjna.bridge;

/** Stand-in for the headset vendor SDK's JNA callback type of the same name. */
public interface OnIMUDataCallback extends com.sun.jna.Callback {
    void invoke(String deviceId, tech.brainco.crimsonjna.bridge.g.a_2 data);
}
