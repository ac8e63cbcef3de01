/*
 * Native IMU callback that copies one sample into an ImuData on the calling thread and posts it to
 * the main thread as a DevicesUpdateTask with code 15.
 */
package device;

import tech.brainco.crimsonjna.bridge.OnIMUDataCallback;

import app.tasks.DevicesUpdateTask;

public final class ImuDataCallbackAdapter implements OnIMUDataCallback {
    public final CrimsonDevice device;

    public ImuDataCallbackAdapter(CrimsonDevice crimsonDevice) {
        this.device = crimsonDevice;
    }

    @Override // tech.brainco.crimsonjna.bridge.OnIMUDataCallback
    public final void invoke(String deviceId, tech.brainco.crimsonjna.bridge.g.a_2 rawData) {
        // Accelerometer and gyroscope data are assigned as received; only the Euler angles are
        // read out of native memory here.
        ImuData imuData = new ImuData();
        imuData.acc_data = rawData.acc_data;
        imuData.gyro_data = rawData.gyro_data;
        tech.brainco.crimsonjna.bridge.e_2 eulerAngleData = rawData.euler_angle_data;
        EulerAngles eulerAngles = new EulerAngles();
        // A null or zero-size angle block yields empty arrays rather than nulls. Otherwise size
        // floats are read from each pointer, so size 5 gives five yaw, five pitch and five roll
        // values.
        if (eulerAngleData == null || eulerAngleData.size == 0) {
            eulerAngles.yaw = new float[0];
            eulerAngles.pitch = new float[0];
            eulerAngles.roll = new float[0];
        } else {
            eulerAngles.yaw = eulerAngleData.yaw.getFloatArray(0L, eulerAngleData.size);
            eulerAngles.pitch = eulerAngleData.pitch.getFloatArray(0L, eulerAngleData.size);
            eulerAngles.roll = eulerAngleData.roll.getFloatArray(0L, eulerAngleData.size);
        }
        imuData.euler_angle_data = eulerAngles;
        imuData.sample_rate = rawData.sample_rate;
        DeviceSupport.runOnMainThread(new DevicesUpdateTask(this.device, 15, imuData));
    }
}
