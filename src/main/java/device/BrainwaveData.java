/*
 * Holds six band powers, set once by the constructor and read back through plain getters.
 */
package device;

/** Band powers of one EEG stats report. */
public final class BrainwaveData {
    public final double delta, theta, alpha, lowBeta, highBeta, gamma;

    /**
     * The arguments follow the field order, so swapping two doubles compiles without complaint and
     * silently mislabels the bands.
     */
    public BrainwaveData(double delta, double theta, double alpha, double lowBeta, double highBeta, double gamma) {
        this.delta = delta;
        this.theta = theta;
        this.alpha = alpha;
        this.lowBeta = lowBeta;
        this.highBeta = highBeta;
        this.gamma = gamma;
    }

    public double getDelta() { return delta; }
    public double getTheta() { return theta; }
    public double getAlpha() { return alpha; }
    public double getLowBeta() { return lowBeta; }
    public double getHighBeta() { return highBeta; }
    public double getGamma() { return gamma; }
}
