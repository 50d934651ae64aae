package fr.solnedex.insoleapi.interfaces;

/**
 * Most callbacks take isRightSide. onFMEMCleared does not, so its listener cannot tell which
 * insole reported.
 */
public interface InsoleInfoInterface {

    void onReady(boolean isRightSide);

    void onBattery(int batteryLevel, int batteryStatus, float batteryVoltage, int batteryTemperature, boolean isRightSide);

    void onRawFrequencies(long nbFramesL, long nbFramesR, boolean isRightSide);

    void onGravityVector(float pitch, float roll, float heading, double Ax_G, boolean isRightSide);

    void onCalibration(boolean isRightSide);

    void onFMEMCleared(boolean result, int size);

    void onSynchroInfo(long currentFrame, int batchCount, long totalFrames, int stridenumber, boolean isRightSide);

    void onSynchroBatchDone(long nbFramesTransferred, boolean isRightSide);

    void onSynchroProgress(int progress, boolean isRightSide);

    /**
     * Versions.newFrame calls this with the values it just stored. Version strings are "x.y.z" and
     * algoHash is "0x" plus eight hex digits.
     */
    void onVersions(String firmware, String atmel, String hardware, int productId, String firmwareMode, String algoHash, int protocolVersion, int testNumber, boolean isRightSide);

    void onDisconnect(boolean isRightSide);

    void onImuConfig(String accelerometer, String gyroscope, String magnetometer, String frequency, boolean isRightSide);

    void onBatchSynchroProgress(int progress, boolean isRightSide);

    void onSynchroAllStridesReceived(boolean isRightSide);

    void onSynchroFlush(boolean isRightSide);

    void onSynchroDone(boolean isRightSide);

    void onInitAlgo(boolean isRightSide);

    void onPowerMode(int powerMode, boolean isRightSide);

    void onRSSI(int RSSI, boolean isRightSide);

    void onBQ(int[] values, boolean isRightSide);
}
