package tech.brainco.crimsonjna.bridge.g;

/** Stand-in for the vendor SDK's IMU struct: accelerometer and gyroscope x,y,z triples, Euler angles. */
public class a_2 {
    public float[] acc_data;
    public float[] gyro_data;
    public tech.brainco.crimsonjna.bridge.e_2 euler_angle_data;
    public float sample_rate;
}
