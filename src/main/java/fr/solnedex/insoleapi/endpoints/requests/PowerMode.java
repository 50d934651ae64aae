/*
 * Requests the insole's power mode and reports the reply. request sends payload 1 under ID 13, and
 * newFrame passes the first byte of the reply, undecoded, to the listener with the side flag.
 */
package fr.solnedex.insoleapi.endpoints.requests;

import android.bluetooth.BluetoothGatt;

import fr.solnedex.insoleapi.interfaces.InsoleInfoInterface;
import fr.solnedex.insoleapi.utils.FrameParser;

import java.nio.ByteBuffer;

public class PowerMode extends RequestEndpoint {

    /**
     * Power mode endpoint ID
     */
    public static final int ID = 13;

    public PowerMode(InsoleInfoInterface insoleInfoInterface, boolean isRightSide) {
        super(insoleInfoInterface, isRightSide);
    }

    /**
     * Request power modes
     */
    public static void request(BluetoothGatt gatt) {
        write(gatt, ID, 1);
    }

    public void newFrame(ByteBuffer bb) {
        // Raw value, with no mapping applied.
        int powerMode = FrameParser.getUint8(bb);
        insoleInfoInterface.onPowerMode(powerMode, isRightSide);
    }
}
