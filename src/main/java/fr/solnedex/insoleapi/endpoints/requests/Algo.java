/*
 * Drives the insole's algorithm initialisation and forwards gravity vectors. requestInit resends
 * an init request every 8 seconds until newFrame receives an ALGO_INIT frame or clean is called.
 * Both paths go through cancelAlgoInitTimers, so one call to requestInit never leaves an earlier
 * resend loop running. newFrame reads a one-byte message number and dispatches on it. Gravity
 * frames are decoded into three floats plus their norm and reported with the side flag.
 */
package fr.solnedex.insoleapi.endpoints.requests;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import fr.solnedex.insoleapi.interfaces.InsoleInfoInterface;
import fr.solnedex.insoleapi.utils.FrameParser;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

public class Algo extends RequestEndpoint {

    private static final String TAG = "Algo Endpoint";

    /**
     * Algo only endpoint ID
     */
    public static final int ID = 9;

    /**
     * Algo frames IDs
     */
    private static final int ALGO_INIT_ACK = 0;
    private static final int GRAVITY_VECTOR = 1;
    private static final int ALGO_INIT = 2;

    /**
     * Timer to periodically request algo init
     */
    private Timer algoInitTimer = null;

    public Algo(InsoleInfoInterface insoleInfoInterface, boolean isRightSide) {
        super(insoleInfoInterface, isRightSide);
    }

    /**
     * Request algo initialisation
     */
    public void requestInit(BluetoothGatt gatt) {
        // A cancelled Timer cannot be scheduled again, so any earlier timer is stopped and a new
        // one is created; without the cancel, repeated calls would stack parallel resend loops.
        cancelAlgoInitTimers();
        algoInitTimer = new Timer();
        TimerTask algoInitTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread, not on the caller's.
                write(gatt, Algo.ID, 0);
            }
        };
        // The first write goes out at once (delay 0), then again every 8000 ms.
        algoInitTimer.schedule(algoInitTask, 0, 8000);
    }

    /**
     * Cancel algo init timer
     */
    private void cancelAlgoInitTimers() {
        if (algoInitTimer != null) {
            algoInitTimer.cancel();
        }
    }

    public void newFrame(ByteBuffer bb) {
        int msgNb = FrameParser.getUint8(bb);
        switch (msgNb) {
            case GRAVITY_VECTOR:
                newGravityVectorFrame(bb);
                break;
            case ALGO_INIT_ACK:
                // An ACK alone does not stop the resends; only an ALGO_INIT frame does.
                Log.d(TAG, "algo init ACK");
                break;
            case ALGO_INIT:
                cancelAlgoInitTimers();
                insoleInfoInterface.onInitAlgo(isRightSide);
                break;
            default:
                Log.d(TAG, "Unknown algo ID: " + msgNb);
                break;
        }
    }

    /**
     * Parse the gravity vector frame
     * @param bb gravity vector frame bytes
     */
    private void newGravityVectorFrame(ByteBuffer bb) {
        float gravX = FrameParser.getFloat(bb);
        float gravY = FrameParser.getFloat(bb);
        float gravZ = FrameParser.getFloat(bb);
        // The squares are summed in float and only the sum is widened to double for sqrt; for
        // example, (3, 4, 0) gives 5.0.
        double norm = Math.sqrt(gravX * gravX + gravY * gravY + gravZ * gravZ);
        insoleInfoInterface.onGravityVector(gravX, gravY, gravZ, norm, isRightSide);
    }

    public void clean() {
        cancelAlgoInitTimers();
    }
}
