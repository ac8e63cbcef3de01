package tech.brainco.crimsonjna.bridge.d_2;

/** Stand-in for the vendor SDK's EEG band-power struct. */
public class a_2 {
    public float delta, theta, alpha, lowBeta, highBeta, gamma;
}
