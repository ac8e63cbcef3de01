package tech.brainco.crimsonjna.bridge;

/** Stand-in for the headset vendor SDK's JNA callback type of the same name. */
public interface OnConfigRespCallback extends com.sun.jna.Callback {
    void invoke(String deviceId, int msgId, int error);
}
