package tech.brainco.crimsonjna.bridge;

/** Stand-in for the headset vendor SDK's JNA callback type of the same name. */
public interface OnAttentionCallback extends com.sun.jna.Callback {
    void invoke(String deviceId, float value);
}
