package fr.solnedex.insoleapi.endpoints.requests;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import fr.solnedex.insoleapi.managers.ConnectionTypeManager;
import fr.solnedex.insoleapi.utils.FrameParser;

import java.nio.ByteBuffer;

public class SwitchMode extends RequestEndpoint {

    private static final String TAG = "SwitchMode Endpoint";

    /**
     * SwitchMode only endpoint ID
     */
    public static final int ID = 2;

    /**
     * Switch mode requests IDs
     */
    private static final int METRIC_MODE = 0;
    private static final int RAW_MODE = 1;

    /**
     * No listener: responses are only logged or forwarded to the connection endpoint.
     */
    public SwitchMode(boolean isRightSide) {
        super(null, isRightSide);
    }

    /**
     * Request to switch to raw data mode
     */
    public static void setRawDataMode(BluetoothGatt gatt){
        write(gatt, ID, RAW_MODE);
    }

    /**
     * Request to switch to metric mode
     */
    public static void setMetricModeMode(BluetoothGatt gatt){
        write(gatt, ID, METRIC_MODE);
    }

    /**
     * Handle a request response
     *
     * @param bb                    SwitchMode frame bytes
     * @param gatt
     * @param connectionTypeManager
     */
    public void newFrame(ByteBuffer bb, BluetoothGatt gatt, ConnectionTypeManager connectionTypeManager) {
        int msgNb = FrameParser.getUint8(bb);
        switch (msgNb) {
            case METRIC_MODE:
                Log.d(TAG, "Metric mode activated");
                break;
            case RAW_MODE:
                Log.d(TAG, "Raw mode activated");
                // The data subscription starts only once the insole confirms raw mode; sending
                // setRawDataMode alone does not subscribe.
                connectionTypeManager.getEndpoint().subscribe(gatt);
                break;
            default:
                Log.d(TAG, "Unknown mode: " + msgNb);
                break;
        }
    }
}
