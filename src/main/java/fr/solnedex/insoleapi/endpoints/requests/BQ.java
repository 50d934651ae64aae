package fr.solnedex.insoleapi.endpoints.requests;

import android.bluetooth.BluetoothGatt;

import fr.solnedex.insoleapi.interfaces.InsoleInfoInterface;
import fr.solnedex.insoleapi.utils.FrameParser;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

public class BQ extends RequestEndpoint {

    /**
     * BQ (battery charger) endpoint ID
     */
    public static final int ID = 6;

    /**
     * Number of charger registers in a frame, one byte each, in BQDataStream's header order
     */
    private static final int NB_REGISTERS = 12;

    /**
     * Timer to periodically request the charger registers
     */
    private Timer bqTimer = null;

    public BQ(InsoleInfoInterface insoleInfoInterface, boolean isRightSide) {
        super(insoleInfoInterface, isRightSide);
    }

    /**
     * Request the charger registers every second until clean()
     */
    public void listen(BluetoothGatt gatt) {
        clean();
        bqTimer = new Timer();
        bqTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                write(gatt, ID, 0);
            }
        }, 0, 1000);
    }

    /**
     * Parse the charger registers frame
     * @param bb registers frame bytes
     */
    public void newFrame(ByteBuffer bb) {
        int[] values = new int[NB_REGISTERS];
        for (int i = 0; i < NB_REGISTERS; i++) {
            values[i] = FrameParser.getUint8(bb);
        }
        insoleInfoInterface.onBQ(values, isRightSide);
    }

    public void clean() {
        if (bqTimer != null) {
            bqTimer.cancel();
        }
    }
}
