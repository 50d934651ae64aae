/*
 * Callbacks that receive IMU frame counts and timestamped acceleration and gyroscope frames
 * together with their acceleroFs and gyroFs values.
 */
package fr.solnedex.insoleapi.interfaces;

public interface ImuInterface {

    void onImuFrequency(int count, boolean isRightSide);

    void onImuFrame(long timestamp, int[] accelerations, int[] gyroscope, int acceleroFs, int gyroFs, boolean isRightSide);

}
