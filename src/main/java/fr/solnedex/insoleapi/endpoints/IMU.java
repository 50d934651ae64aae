/*
 * Decodes IMU notification frames of one insole. newFrame reads a timestamp, three accelerometer
 * and three gyroscope int16 values, skips three bytes and reads a config byte. The config byte's
 * bit fields select the full-scale ranges, and everything is passed to the callback. A
 * once-per-second timer reports and resets the count of decoded frames, holding the same instance
 * lock as newFrame.
 */
package fr.solnedex.insoleapi.endpoints;

import fr.solnedex.insoleapi.interfaces.ImuInterface;
import fr.solnedex.insoleapi.utils.FrameParser;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class IMU extends Endpoint {
    public static final UUID uuid = UUID.fromString("10320000-98ba-dcfe-efcd-ab8967452301");
    private Timer timer;
    private TimerTask timerTask;
    private ImuInterface imuInterface;
    private int frequency;

    public IMU(ImuInterface imu, boolean isRightSide) {
        super(uuid, isRightSide);
        imuInterface = imu;
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                synchronized (IMU.this) {
                    imuInterface.onImuFrequency(frequency, isRightSide);
                    frequency = 0;
                }
            }
        };
        timer.schedule(timerTask, 0, 1000);
    }

    /**
     * Two-bit field taken from config with getBits(config, 6, 2); its 0..3 value is turned into a
     * range by parseAcceleroFs.
     */
    public static int getAcceleroFs(int config) {
        return FrameParser.getBits(config, 6, 2);
    }

    /**
     * Same extraction with getBits(config, 2, 2) for the gyroscope; parseGyroFs turns it into a
     * range.
     */
    public static int getGyroFs(int config) {
        return FrameParser.getBits(config, 2, 2);
    }

    public synchronized void newFrame(ByteBuffer buf) {
        frequency++;
        int[] acc = new int[3];
        int[] gyr = new int[3];
        long timestamp = FrameParser.getTimestamp(buf);
        acc[0] = FrameParser.getInt16(buf);
        acc[1] = FrameParser.getInt16(buf);
        acc[2] = FrameParser.getInt16(buf);
        gyr[0] = FrameParser.getInt16(buf);
        gyr[1] = FrameParser.getInt16(buf);
        gyr[2] = FrameParser.getInt16(buf);

        // Skip three unused bytes
        FrameParser.getUint8(buf);
        FrameParser.getUint8(buf);
        FrameParser.getUint8(buf);

        // For example, if the accelerometer field is 1 and the gyroscope field is 3, the callback
        // receives 16 and 2000.
        int config = FrameParser.getUint8(buf);
        int accScale = parseAcceleroFs(getAcceleroFs(config));
        int gyroScale = parseGyroFs(getGyroFs(config));

        imuInterface.onImuFrame(timestamp, acc, gyr, accScale, gyroScale, isRightSide);
    }

    @Override
    public CONNECTION_MODE getDefaultMode() {
        defaultMode = CONNECTION_MODE.RAW;
        return defaultMode;
    }

    @Override
    public void clean() {
        // Cancelling ends the frequency reports for good, because a cancelled Timer cannot be
        // reused.
        timerTask.cancel();
        timer.cancel();
    }

    /**
     * The mapping is not ascending: code 1 gives 16 and code 2 gives 4. Any code outside 0..3
     * gives -1.
     */
    public static int parseAcceleroFs(int code) {
        switch (code) {
            case 0:
                return 2;
            case 1:
                return 16;
            case 2:
                return 4;
            case 3:
                return 8;
            default:
                return -1;
        }
    }

    /**
     * Codes 0..3 map to 250, 500, 1000 and 2000; anything else gives -1.
     */
    public static int parseGyroFs(int code) {
        switch (code) {
            case 0:
                return 250;
            case 1:
                return 500;
            case 2:
                return 1000;
            case 3:
                return 2000;
            default:
                return -1;
        }
    }
}
