/*
 * A mutable holder for the yaw, pitch and roll arrays carried by ImuData.
 */
package device;

public final class EulerAngles {
    public float[] yaw;
    public float[] pitch;
    public float[] roll;
}
