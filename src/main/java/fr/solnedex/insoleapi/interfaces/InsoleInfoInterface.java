/*
 * Receives status reports from one insole: readiness, battery, frame counts, gravity vector,
 * calibration, synchronisation steps and progress, versions, IMU configuration, power mode, RSSI,
 * BQ values and disconnection. Implementations are handed to endpoints such as Versions, which
 * parse incoming frames and then call the matching method.
 */
package fr.solnedex.insoleapi.interfaces;

/**
 * Every callback says which insole reported through isRightSide.
 */
public interface InsoleInfoInterface {

    void onReady(boolean isRightSide);

    void onBattery(int batteryLevel, int level, float batteryVoltage, int stateCharge, boolean isRightSide);

    void onRawFrequencies(long nbFramesImu, long nbFramesCapa, boolean isRightSide);

    void onGravityVector(float gravX, float gravY, float gravZ, double norm, boolean isRightSide);

    void onCalibration(boolean isRightSide);

    /**
     * Unlike the other callbacks, the side flag comes first here and ackNumber second.
     */
    void onFMEMCleared(boolean isRightSide, int ackNumber);

    void onSynchroInfo(long insoleTimestamp, int synchroStatus, long nbStrides, int status, boolean isRightSide);

    void onSynchroBatchDone(long nbFramesTransferred, boolean isRightSide);

    void onSynchroProgress(int progress, boolean isRightSide);

    /**
     * Versions.newFrame passes firmware, atmel and hardware as dotted strings such as "1.4.2",
     * algoHash as "0x" plus eight hex digits, and firmwareMode as a single character.
     */
    void onVersions(String firmware, String atmel, String hardware, int productId, String firmwareMode, String algoHash, int protocolVersion, int testNumber, boolean isRightSide);

    void onDisconnect(boolean isRightSide);

    void onImuConfig(String opMode, String dataRate, String acceleroFs, String gyroFs, boolean isRightSide);

    void onBatchSynchroProgress(int progress, boolean isRightSide);

    void onSynchroAllStridesReceived(boolean isRightSide);

    void onSynchroFlush(boolean isRightSide);

    void onSynchroDone(boolean isRightSide);

    void onInitAlgo(boolean isRightSide);

    void onPowerMode(int powerMode, boolean isRightSide);

    void onRSSI(int RSSI, boolean isRightSide);

    void onBQ(int[] values, boolean isRightSide);
}
