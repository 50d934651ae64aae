/*
 * Runs the insole's two-step calibration handshake. requestCalibration1 resends step 1 (payload 1)
 * every 2 seconds. Each step-1 reply reaching newFrame is answered with a single step-2 request
 * (payload 0). The step-2 reply cancels the resend timer and reports completion for this side,
 * while clean stops the timer without reporting anything.
 */
package fr.solnedex.insoleapi.endpoints.requests;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import fr.solnedex.insoleapi.interfaces.InsoleInfoInterface;
import fr.solnedex.insoleapi.utils.FrameParser;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

public class Calibration extends RequestEndpoint {

    private static final String TAG = "Calibration Endpoint";

    /**
     * Calibration ID
     */
    public static final int ID = 3;

    /**
     * Calibration string IDs
     */
    private static final int CALIBRATION_2 = 0;
    private static final int CALIBRATION_1 = 1;

    /**
     * Timer to periodically request calibration 1
     */
    private Timer calibrationTimer = null;

    public Calibration(InsoleInfoInterface insoleInfoInterface, boolean isRightSide) {
        super(insoleInfoInterface, isRightSide);
    }

    /**
     * Request calibration 1
     */
    public void requestCalibration1(BluetoothGatt gatt){
        // Stops any earlier loop first; a cancelled Timer cannot be reused, so each call creates a
        // new one.
        cancelCalibrationTimers();
        calibrationTimer = new Timer();
        TimerTask calibrationTask = new TimerTask() {
            @Override
            public void run() {
                write(gatt, ID, 1);
            }
        };
        // Step 1 keeps being resent until a step-2 reply arrives, so every further step-1 reply
        // received in the meantime triggers another step-2 write.
        calibrationTimer.schedule(calibrationTask, 0, 2000);
    }

    /**
     * Request calibration 2
     */
    public static void requestCalibration2(BluetoothGatt gatt){
        // Static and sent once, with no timer or retry of its own.
        write(gatt, ID, 0);
    }

    /**
     * Cancel calibration timer
     */
    public void cancelCalibrationTimers(){
        if (calibrationTimer != null) {
            calibrationTimer.cancel();
        }
    }

    /**
     * Handle a calibration frame
     *
     * @param bb   calibration frame bytes
     * @param gatt
     */
    public void newFrame(ByteBuffer bb, BluetoothGatt gatt) {
        int msgNb = FrameParser.getUint8(bb);
        switch (msgNb) {
            case CALIBRATION_1:
                Log.d(TAG, "Calibration 1/2");
                Calibration.requestCalibration2(gatt);
                break;
            case CALIBRATION_2:
                Log.d(TAG, "Calibration 2/2");
                cancelCalibrationTimers();
                // Reached only after the step-2 reply, once the resend loop has been stopped.
                insoleInfoInterface.onCalibration(isRightSide);
                break;
            default:
                Log.d(TAG, "Unknown calibration number: " + msgNb);
                break;
        }
    }

    public void clean() {
        cancelCalibrationTimers();
    }
    
}
