package fr.solnedex.insoleapi.endpoints.requests;

import android.bluetooth.BluetoothGatt;

import fr.solnedex.insoleapi.interfaces.InsoleInfoInterface;
import fr.solnedex.insoleapi.utils.FrameParser;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

public class RawFrequencies extends RequestEndpoint {

    /**
     * Raw frequencies endpoint ID
     */
    public static final int ID = 10;

    /**
     * Timer to periodically request the raw frame counts
     */
    private Timer frequenciesTimer = null;

    public RawFrequencies(InsoleInfoInterface insoleInfoInterface, boolean isRightSide) {
        super(insoleInfoInterface, isRightSide);
    }

    /**
     * Request the IMU and capa frame counts every second until clean()
     */
    public void listen(BluetoothGatt gatt) {
        clean();
        frequenciesTimer = new Timer();
        frequenciesTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                write(gatt, ID, 0);
            }
        }, 0, 1000);
    }

    /**
     * Parse the frame counts: IMU then capa, as uint32
     * @param bb frame counts bytes
     */
    public void newFrame(ByteBuffer bb) {
        long nbFramesImu = FrameParser.getUint32(bb);
        long nbFramesCapa = FrameParser.getUint32(bb);
        insoleInfoInterface.onRawFrequencies(nbFramesImu, nbFramesCapa, isRightSide);
    }

    public void clean() {
        if (frequenciesTimer != null) {
            frequenciesTimer.cancel();
        }
    }
}
