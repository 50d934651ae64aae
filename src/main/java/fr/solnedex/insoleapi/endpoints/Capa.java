/*
 * Pairs capacitive frames with IMU frames of one insole into a 19-value sensor array. newFrame
 * keeps the latest capacitive buffer. newFrameImu checks a three-byte header at offset 16 of the
 * IMU buffer and then either drops the waiting frame or merges both through mergeFrames, which
 * sends the result to the callback. A timer task reports and resets the merge count and both miss
 * counters each second, and every access to them holds the instance lock. subscribe enables the
 * IMU characteristic first, and subscribeNextGroup enables this one when handed the IMU
 * descriptor.
 */
package fr.solnedex.insoleapi.endpoints;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import fr.solnedex.insoleapi.interfaces.CapaInterface;
import fr.solnedex.insoleapi.utils.FrameParser;
import fr.solnedex.insoleapi.utils.InsoleBluetooth;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class Capa extends Endpoint {
    public static final UUID uuid = UUID.fromString("10320001-98ba-dcfe-efcd-ab8967452301");
    private Timer timer;
    private TimerTask timerTask;
    private CapaInterface capaInterface;
    /**
     * Number of merged frames in the current one-second window.
     */
    private int frequency = 0;
    /**
     * Counts IMU frames that arrived with no capacitive frame waiting.
     */
    private int missCapaFrequency = 0;
    /**
     * Counts capacitive frames that were overwritten or dropped before an IMU partner merged them.
     */
    private int missIMUFrequency = 0;
    private int NUMBER_SENSORS = 19;
    private ByteBuffer capaFrame = null;

    public Capa(CapaInterface c, boolean isRightSide) {
        super(uuid, isRightSide);
        capaInterface = c;
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                synchronized (Capa.this) {
                    capaInterface.onCapaFrequency(frequency, isRightSide);
                    capaInterface.onCapaMissFrequency(missCapaFrequency, missIMUFrequency, isRightSide);
                    frequency = 0;
                    missCapaFrequency = 0;
                    missIMUFrequency = 0;
                }
            }
        };
        // Runs at once and then every 1000 ms on the timer's own thread, which is why the task
        // locks on the instance.
        timer.schedule(timerTask, 0, 1000);
    }

    @Override
    public void subscribe(BluetoothGatt bluetoothGatt) {
        InsoleBluetooth.enableNotification(bluetoothGatt, IMU.uuid);
    }

    @Override
    public CONNECTION_MODE getDefaultMode() {
        defaultMode = CONNECTION_MODE.RAW;
        return defaultMode;
    }

    public void subscribeNextGroup(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor) {
        if (bluetoothGattDescriptor.getCharacteristic().getUuid().equals(IMU.uuid))
            InsoleBluetooth.enableNotification(bluetoothGatt, uuid);
    }

    public synchronized void newFrame(ByteBuffer buf) {
        // A capacitive frame still waiting here never got an IMU partner, so it is overwritten and
        // counted as an IMU miss.
        if (capaFrame != null) {
            missIMUFrequency++;
        }
        capaFrame = buf;
    }

    @SuppressWarnings("PointlessArithmeticExpression")
    public synchronized void newFrameImu(ByteBuffer buf) {
        ((Buffer) buf).position(16);
        // Little-endian 24-bit value from bytes 16..18, computed as b0 + b1*256 + b2*65536.
        int header = FrameParser.getUint8(buf) * (int) Math.pow(256.0, 0.0) + FrameParser.getUint8(buf) * (int) Math.pow(256.0, 1.0) + FrameParser.getUint8(buf) * (int) Math.pow(256.0, 2.0);
        // For this header value, any waiting capacitive frame is discarded instead of merged and
        // is counted as an IMU miss.
        if (header == 11579877) {
            if (capaFrame != null) {
                capaFrame = null;
                missIMUFrequency++;
            }
        } else if (capaFrame == null) {
            missCapaFrequency++;
        } else {
            ((Buffer) buf).position(16);
            mergeFrames(buf);
            capaFrame = null;
        }
    }

    private void mergeFrames(ByteBuffer bufferImuFrame) {
        frequency++;
        int[] sensors = new int[NUMBER_SENSORS];
        // Reads from capaFrame's current position: a timestamp, then 16 single-byte capacitive
        // values.
        long timestamp = FrameParser.getTimestamp(capaFrame);
        //CAPA
        for (int i = 0; i < 16; i++) {
            sensors[i] = FrameParser.convertNegativeValues(FrameParser.getUint8(capaFrame));
        }
        //IMU
        for (int i = 16; i < NUMBER_SENSORS; i++) {
            sensors[i] = FrameParser.convertNegativeValues(FrameParser.getUint8(bufferImuFrame));
        }
        capaInterface.onCapaFrame(timestamp, sensors, isRightSide);
    }

    @Override
    public void clean() {
        // Stops the once-per-second reports; a cancelled Timer cannot be scheduled again, so
        // reporting needs a new Capa.
        timerTask.cancel();
        timer.cancel();
    }
}
