/*
 * Callbacks that receive Capa frame counts, missed Capa and IMU counts, and timestamped Capa value
 * frames, each tagged with a side.
 */
package fr.solnedex.insoleapi.interfaces;

public interface CapaInterface {

    void onCapaFrequency(int count, boolean isRightSide);

    void onCapaMissFrequency(int missCapaCount, int missImuCount, boolean isRightSide);

    void onCapaFrame(long timestamp, int[] values, boolean isRightSide);
}
