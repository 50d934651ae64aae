package fr.solnedex.insoleapi.endpoints.requests;

import android.bluetooth.BluetoothGatt;

import fr.solnedex.insoleapi.endpoints.Request;
import fr.solnedex.insoleapi.interfaces.InsoleInfoInterface;

/**
 * Base for one insole side's endpoint: keeps the listener and side flag passed to every callback.
 * Writes are static and need no instance.
 */
public abstract class RequestEndpoint {
    
    InsoleInfoInterface insoleInfoInterface;
    boolean isRightSide;

    public RequestEndpoint(InsoleInfoInterface insoleInfoInterface, boolean isRightSide) {
        this.insoleInfoInterface = insoleInfoInterface;
        this.isRightSide = isRightSide;
    }
    
    /**
     * Send command via characteristic
     *
     * @param commandID request id, such as Synchro.ID
     * @param data      data to send
     */
    public static void write(BluetoothGatt gatt, int commandID, byte[] data) {
        Request.sendRequest(gatt, commandID, data);
    }

    /**
     * Send command via characteristic
     *
     * @param commandID request id, such as Synchro.ID
     * @param data      data to send
     */
    public static void write(BluetoothGatt gatt, int commandID, int data) {
        // Only the low 8 bits are sent, e.g. 258 goes out as 2.
        write(gatt, commandID, new byte[]{(byte) data});
    }

    /**
     * Send command via characteristic
     *
     * @param commandID request id, such as Synchro.ID
     * @param data1     data 1 to send
     * @param data2     data 2 to send
     */
    public static void write(BluetoothGatt gatt, int commandID, int data1, int data2) {
        // Each value is cut to one byte and sent in the order data1, data2.
        write(gatt, commandID, new byte[]{(byte) data1, (byte) data2});
    }
    
}
