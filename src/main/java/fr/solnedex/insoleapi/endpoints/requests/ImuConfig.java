/*
 * Requests and decodes the insole's IMU configuration. request sends a one-byte payload 0 under ID
 * 12. newFrame reads the reply as four consecutive bytes in a fixed order: component id, operating
 * mode, output data rate and a combined full-scale byte. Each byte is turned into a readable
 * label, and the labels are delivered together to the listener with the side flag. Unrecognised
 * codes are not treated as errors: each label helper falls back to a text that quotes the raw
 * value.
 */
package fr.solnedex.insoleapi.endpoints.requests;

import android.bluetooth.BluetoothGatt;

import fr.solnedex.insoleapi.endpoints.IMU;
import fr.solnedex.insoleapi.interfaces.InsoleInfoInterface;
import fr.solnedex.insoleapi.utils.FrameParser;

import java.nio.ByteBuffer;

public class ImuConfig extends RequestEndpoint {

    /**
     * Imu config endpoint ID
     */
    public static final int ID = 12;

    public ImuConfig(InsoleInfoInterface insoleInfoInterface, boolean isRightSide) {
        super(insoleInfoInterface, isRightSide);
    }

    /**
     * Request imu config
     */
    public static void request(BluetoothGatt gatt) {
        write(gatt, ID, 0);
    }

    public void newFrame(ByteBuffer bb) {
        // Read only to move the buffer past the component byte; its value is discarded.
        FrameParser.getUint8(bb); // component id
        String opMode = parseOpMode(FrameParser.getUint8(bb));
        String odr = parseDataRate(FrameParser.getUint8(bb));
        // The same byte is passed to both the accelerometer helper and the gyroscope helper below.
        int fsCompact = FrameParser.getUint8(bb);
        String accelFS = getAcceleroFs(fsCompact);
        String gyroFS = getGyroFs(fsCompact);
        insoleInfoInterface.onImuConfig(opMode, odr, accelFS, gyroFS, isRightSide);
    }

    private String parseOpMode(int opMode) {
        String opModeStr;
        switch (opMode) {
            case 0:
                opModeStr = "power down";
                break;
            case 1:
                opModeStr = "accelero only";
                break;
            case 2:
                opModeStr = "accelero gyro";
                break;
            default:
                opModeStr = "unknown value " + opMode;
                break;
        }
        return opModeStr;
    }

    private String parseDataRate(int rate) {
        String odrStr;
        // The known rate codes step by 16 from 16 to 160; for example, 64 maps to 104Hz, while 65
        // falls through to the default label.
        switch (rate) {
            case 0:
                odrStr = "power down";
                break;
            case 16:
                odrStr = "12.5Hz";
                break;
            case 32:
                odrStr = "26Hz";
                break;
            case 48:
                odrStr = "52Hz";
                break;
            case 64:
                odrStr = "104Hz";
                break;
            case 80:
                odrStr = "208Hz";
                break;
            case 96:
                odrStr = "416Hz";
                break;
            case 112:
                odrStr = "833Hz";
                break;
            case 128:
                odrStr = "1666Hz";
                break;
            case 144:
                odrStr = "3332Hz";
                break;
            case 160:
                odrStr = "6664Hz";
                break;
            default:
                odrStr = "unknown value " + rate;
                break;
        }
        return odrStr;
    }

    private String getAcceleroFs(int value) {
        String accelFS;
        int acceleroValue = IMU.getAcceleroFs(value);
        int fs = IMU.parseAcceleroFs(acceleroValue);
        // A result of -1 or below marks the code as unrecognised; the message then quotes the
        // intermediate value, not the original combined byte.
        if (fs > -1) {
            accelFS = fs + "g";
        } else {
            accelFS = "unknown value: " + acceleroValue;
        }
        return accelFS;
    }

    private String getGyroFs(int value) {
        String gyroFS;
        int gyroValue = IMU.getGyroFs(value);
        int fs = IMU.parseGyroFs(gyroValue);
        // Same rule as the accelerometer, with a dps suffix; the fallback quotes the intermediate
        // gyroscope value.
        if (fs > -1) {
            gyroFS = fs + "dps";
        } else {
            gyroFS = "unknown value: " + gyroValue;
        }
        return gyroFS;
    }
}
