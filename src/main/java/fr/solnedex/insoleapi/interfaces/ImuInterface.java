package fr.solnedex.insoleapi.interfaces;

/**
 * Each callback says which insole sent the data through isRightSide.
 */
public interface ImuInterface {

    void onImuFrequency(int count, boolean isRightSide);

    void onImuFrame(long batchCount, int[] accelerations, int[] gyroscope, int counter, int frame, boolean isRightSide);

}
