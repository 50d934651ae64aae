/*
 * Sends a sleep request: a single byte 0 under endpoint ID 8, with no retry and no reply handling
 * in this class.
 */
package fr.solnedex.insoleapi.endpoints.requests;

import android.bluetooth.BluetoothGatt;

import fr.solnedex.insoleapi.interfaces.InsoleInfoInterface;

public class Sleep extends RequestEndpoint {

    /**
     * Sleep only endpoint ID
     */
    private static final int ID = 8;

    public Sleep(InsoleInfoInterface insoleInfoInterface, boolean isRightSide) {
        super(null, isRightSide);
    }

    /**
     * Request sleep
     */
    public static void request(BluetoothGatt gatt) {
        write(gatt, ID, 0);
    }
}
