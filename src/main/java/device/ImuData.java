/*
 * Has no constructor, so every field stays null or 0 until a caller assigns it.
 */
package device;

/** One IMU report: accelerometer and gyroscope x,y,z, Euler angles, sample rate. */
public final class ImuData {
    public float[] acc_data;
    public float[] gyro_data;
    public EulerAngles euler_angle_data;
    public float sample_rate;
}
