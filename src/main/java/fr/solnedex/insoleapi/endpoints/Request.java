/*
 * Runs a single request characteristic shared by several command handlers. sendRequest writes a
 * one-byte tag followed by the payload. newFrame reads the first byte of each response and routes
 * the rest of the buffer to the handler with that ID. Handlers are built once per endpoint with
 * the same side flag, some are reached through getters or listen methods, and clean forwards to
 * five of them.
 */
package fr.solnedex.insoleapi.endpoints;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import fr.solnedex.insoleapi.endpoints.requests.Algo;
import fr.solnedex.insoleapi.endpoints.requests.BQ;
import fr.solnedex.insoleapi.endpoints.requests.Calibration;
import fr.solnedex.insoleapi.endpoints.requests.Debug;
import fr.solnedex.insoleapi.endpoints.requests.ImuConfig;
import fr.solnedex.insoleapi.endpoints.requests.PowerMode;
import fr.solnedex.insoleapi.endpoints.requests.RawFrequencies;
import fr.solnedex.insoleapi.endpoints.requests.SwitchMode;
import fr.solnedex.insoleapi.endpoints.requests.Synchro;
import fr.solnedex.insoleapi.endpoints.requests.Versions;
import fr.solnedex.insoleapi.interfaces.InsoleInfoInterface;
import fr.solnedex.insoleapi.managers.ConnectionTypeManager;
import fr.solnedex.insoleapi.utils.FrameParser;
import fr.solnedex.insoleapi.utils.InsoleBluetooth;

import java.nio.ByteBuffer;
import java.util.UUID;

public class Request extends Endpoint {
    public static final UUID uuid = UUID.fromString("10320007-98ba-dcfe-efcd-ab8967452301");
    private static final String TAG = "Request Endpoint";
    private SwitchMode switchMode;
    private Calibration calibration;
    private Versions versions;
    private BQ bq;
    private Synchro synchro;
    private Algo algo;
    private RawFrequencies rawFrequencies;
    private ImuConfig imuConfig;
    private PowerMode powerMode;
    private Debug debug;

    /**
     * @param ins         Information interface to get the callbacks
     * @param isRightSide True if we want to record the right side insole
     */
    public Request(InsoleInfoInterface ins, boolean isRightSide) {
        super(uuid, isRightSide);
        // SwitchMode is the only handler built without the info callback; it is given the GATT and
        // the connection manager in newFrame instead.
        switchMode = new SwitchMode(isRightSide);
        calibration = new Calibration(ins, isRightSide);
        versions = new Versions(ins, isRightSide);
        bq = new BQ(ins, isRightSide);
        synchro = new Synchro(ins, isRightSide);
        algo = new Algo(ins, isRightSide);
        rawFrequencies = new RawFrequencies(ins, isRightSide);
        imuConfig = new ImuConfig(ins, isRightSide);
        powerMode = new PowerMode(ins, isRightSide);
        debug = new Debug(ins, isRightSide);
    }


    public static void sendRequest(BluetoothGatt g, int tag, byte[] data) {
        // Only the low byte of the tag is kept; for example tag 0x105 with data {1,2} sends
        // {0x05,1,2}.
        byte[] command = new byte[]{(byte) (tag & 0xFF)};
        byte[] out = new byte[command.length + data.length];
        System.arraycopy(command, 0, out, 0, command.length);
        System.arraycopy(data, 0, out, command.length, data.length);
        InsoleBluetooth.writeCharacteristic(g, out, uuid);
    }

    /**
     * Consumes one unsigned byte, so each handler starts reading at the payload.
     */
    private static int getRequestType(ByteBuffer buf) {
        return FrameParser.getUint8(buf);
    }

    @Override
    public CONNECTION_MODE getDefaultMode() {
        return CONNECTION_MODE.METRICS;
    }

    public void newFrame(ByteBuffer buf, BluetoothGatt g, ConnectionTypeManager mode) {
        int requestType = getRequestType(buf);
        // The case labels need each handler ID to be a distinct compile-time constant.
        switch (requestType) {
            case SwitchMode.ID:
                switchMode.newFrame(buf, g, mode);
                break;
            case Calibration.ID:
                calibration.newFrame(buf, g);
                break;
            case Versions.ID:
                versions.newFrame(buf);
                break;
            case BQ.ID:
                bq.newFrame(buf);
                break;
            case Synchro.ID:
                synchro.newFrame(buf, g);
                break;
            case Algo.ID:
                algo.newFrame(buf);
                break;
            case RawFrequencies.ID:
                rawFrequencies.newFrame(buf);
                break;
            case ImuConfig.ID:
                imuConfig.newFrame(buf);
                break;
            case PowerMode.ID:
                powerMode.newFrame(buf);
                break;
            case Debug.ID:
                debug.newFrame(buf);
                break;
            // A frame with an unknown ID is only logged and is otherwise ignored.
            default:
                Log.d(TAG, "Request frame with unknown id: " + requestType);
        }
    }

    public Versions getHandlerVersions() {
        return versions;
    }

    public Synchro getHandlerSynchro() {
        return synchro;
    }

    public Algo getHandlerAlgo() {
        return algo;
    }

    public Calibration getHandlerCalibration() {
        return calibration;
    }

    /**
     * BQ and RawFrequencies are started through listen calls, while the other handlers are exposed
     * by getters.
     */
    public void listenBQ(BluetoothGatt bluetoothGatt) {
        bq.listen(bluetoothGatt);
    }

    public void listenRawFrequencies(BluetoothGatt bluetoothGatt) {
        rawFrequencies.listen(bluetoothGatt);
    }

    @Override
    public void clean() {
        bq.clean();
        rawFrequencies.clean();
        synchro.clean();
        calibration.clean();
        algo.clean();
    }
}
