/*
 * Runs the stride-data synchronisation sequence with one insole. startSynchro sends a switch-mode
 * request, and its acknowledgement starts synchro-info polls. The replies to those polls collect
 * five (insole, client) timestamp pairs; a sixth reply picks the pair with the smallest offset,
 * stores the stride count and starts batched frame requests. Each batch ends with an ACK that the
 * listener answers through batchOK or batchKO. The insole's confirmation of a good batch lowers
 * the remaining count and triggers the next request, and at zero the listener is told and may call
 * endSynchro(). Switch-mode, info, frame and end requests each arm a 2-second retry on the main
 * looper, which matching replies or clean cancel.
 */
package fr.solnedex.insoleapi.endpoints.requests;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import fr.solnedex.insoleapi.interfaces.InsoleInfoInterface;
import fr.solnedex.insoleapi.utils.FrameParser;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class Synchro extends RequestEndpoint {

    private static final String TAG = "Synchro Endpoint";

    /**
     * Synchronize endpoint ID
     */
    public static final int ID = 7;

    /**
     * Synchro frames IDs
     */
    private static final int SWITCH_MODE = 0;
    private static final int SYNCHRO_STATUS = 1;
    private static final int FRAMES_RECEIVED = 2;
    private static final int PACKET_RECEIVED = 3;
    private static final int END_SYNCHRO = 4;
    private static final int FMEM_CLEARED = 5;

    /**
     * Number of strides the insole is requesting to send per batch
     */
    private static final int SIZE_BATCH_FRAMES = 200;

    /**
     * Minimum number of strides the insole is requesting to send per batch
     */
    private static final int MIN_SIZE_BATCH_FRAMES = 50;

    /**
     * Number of requests for the timestamp synchronisation
     */
    private static final int NUMBER_TIMESTAMP_INTERVAL_REQUESTS = 5;

    /**
     * GATT stuff
     */
    private BluetoothGatt gatt;

    /**
     * Timestamps to synchronize the client and the server
     */
    private long insoleSynchroTimestamp;
    private long clientSynchroTimestamp;

    /**
     * Gate for the whole sequence: the switch-mode, info, frame and end requests return without
     * writing while it is false, so leftover timeout retries do nothing after clean or after a bad
     * status.
     */
    private boolean SYNCHRO_STARTED = false;
    /**
     * Strides still to fetch; lowered by nbStridesRequested each time the insole confirms a batch.
     */
    private long nbStrides;
    /**
     * Stride total at the start of the session, used as the denominator for overall progress.
     */
    private long startNbStrides;
    /**
     * Size of the batch last requested; never above 200, because it is capped by the batch size.
     */
    private long nbStridesRequested;
    private long currentNbStridesReceived = 0;
    /**
     * Count of failed or timed-out batches since the last good one; it drives the shrinking batch
     * size.
     */
    private long nbMismatchFrames = 0;
    /**
     * Each entry is a pair of insole timestamp and client receive time in milliseconds.
     */
    private ArrayList<ArrayList<Long>> mTimestamps = new ArrayList<>();

    /**
     * Timeout callbacks are posted to, and run on, the main thread's looper.
     */
    private Handler requestTimeoutHandler = new Handler(Looper.getMainLooper());

    private Runnable requestFramesTimeoutRunnable;
    private Runnable requestSynchroModeTimeoutRunnable;
    private Runnable requestSynchroInfoTimeoutRunnable;
    private Runnable requestEndSynchroTimeoutRunnable;

    public Synchro(InsoleInfoInterface insoleInfoInterface, boolean isRightSide) {
        super(insoleInfoInterface, isRightSide);

        // Frame timeout: counts a mismatch, calls onSynchroFlush, then requests the same remaining
        // strides again, now in a smaller batch.
        requestFramesTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // The gatt field is set only once a request or frame has passed through; until
                // then the retry does nothing.
                if (gatt != null) {
                    Log.d(TAG, "Timeout on frame sent, re-start");
                    nbMismatchFrames += 1;
                    insoleInfoInterface.onSynchroFlush(isRightSide);
                    requestFrames(gatt);
                }
            }
        };

        requestSynchroModeTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (gatt != null) {
                    Log.d(TAG, "Timeout on request synchro mode, re-start");
                    switchSynchroMode(gatt);
                }
            }
        };

        requestSynchroInfoTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (gatt != null) {
                    Log.d(TAG, "Timeout on request synchro info, re-start");
                    requestSynchroInfo(gatt);
                }
            }
        };

        requestEndSynchroTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (gatt != null) {
                    Log.d(TAG, "Timeout on end synchro, re-start");
                    endSynchro(gatt);
                }
            }
        };
    }

    /**
     * Request to switch the imu in synchro mode to record data
     */
    private void switchSynchroMode(BluetoothGatt gatt) {
        // Stored so that the timeout runnables, batchOK and batchKO, which take no gatt parameter,
        // can reuse it.
        this.gatt = gatt;
        if (!SYNCHRO_STARTED) return;

        // The retry is armed before writing, so a lost reply leads to a resend of this request
        // after 2 s.
        resetTimeout(requestSynchroModeTimeoutRunnable);
        write(gatt, ID, SWITCH_MODE);
    }

    /**
     * Request synchro info
     */
    public void requestSynchroInfo(BluetoothGatt gatt) {
        if (!SYNCHRO_STARTED) return;

        resetTimeout(requestSynchroInfoTimeoutRunnable);
        write(gatt, ID, SYNCHRO_STATUS);
    }

    /**
     * Request next batch
     */
    private void requestNextBatch(BluetoothGatt gatt) {
        // Unlike the switch-mode, info, frame and end requests, this write arms no retry.
        write(gatt, ID, PACKET_RECEIVED);
    }

    /**
     * Request end synchro
     */
    private void endSynchro(BluetoothGatt gatt) {
        if (!SYNCHRO_STARTED) return;

        resetTimeout(requestEndSynchroTimeoutRunnable);
        write(gatt, ID, END_SYNCHRO);
    }

    /**
     * Allow clear of fmem after synch
     */
    public void requestClearFMEM(BluetoothGatt gatt) {
        write(gatt, Synchro.ID, FMEM_CLEARED);
    }

    /**
     * Handle a synchronisation frame
     *
     * @param bb        synchro frame bytes
     * @param gatt
     */
    public void newFrame(ByteBuffer bb, BluetoothGatt gatt) {
        int msgNb = FrameParser.getUint8(bb);
        // Every synchro frame carries a second byte, used as an acknowledgement or status number.
        int ackNumber = FrameParser.getUint8(bb);
        this.gatt = gatt;
        switch (msgNb) {
            case SYNCHRO_STATUS:
                cleanTimeout(requestSynchroInfoTimeoutRunnable);
                newSynchroInfoFrame(bb, ackNumber, gatt);
                break;
            case SWITCH_MODE:
                // A zero acknowledgement is ignored, and the armed retry will resend the switch
                // request.
                if (ackNumber != 0) {
                    if (SYNCHRO_STARTED) {
                        Log.d(TAG, "Insole in synchro mode");
                        cleanTimeout(requestSynchroModeTimeoutRunnable);
                        requestSynchroInfo(gatt);
                    }
                }
                break;
            case FRAMES_RECEIVED:
                newAckFrames(ackNumber);
                break;
            case PACKET_RECEIVED:
                Log.d(TAG, "Update read_pos ACK");
                // Example: with 1000 strides at the start and a 200-stride batch confirmed, 800
                // remain, giving 100 - round(80) = 20 percent.
                nbStrides = nbStrides - nbStridesRequested;
                Log.d(TAG, nbStrides + " left");
                int percent =
                        startNbStrides == 0 ? 100 : 100 - Math.round((1f * nbStrides / startNbStrides) * 100);
                insoleInfoInterface.onSynchroProgress(percent, isRightSide);
                checkNbStrides(gatt);
                break;
            case END_SYNCHRO:
                Log.i(TAG, "Synchro finished");
                cleanTimeout(requestEndSynchroTimeoutRunnable);
                // Clearing the flag turns any later status or frame retries into no-ops.
                SYNCHRO_STARTED = false;
                insoleInfoInterface.onSynchroDone(isRightSide);
                break;
            case FMEM_CLEARED:
                insoleInfoInterface.onFMEMCleared(isRightSide, ackNumber);
                break;
            default:
                Log.d(TAG, "Unknown synchro ID: " + msgNb);
                break;
        }
    }

    /**
     * Start synchronize
     */
    public void startSynchro(BluetoothGatt gatt) {
        // A second call while synchro is running is ignored and resets neither the samples nor the
        // counters.
        if (SYNCHRO_STARTED) {
            Log.i(TAG, "Synchro has already started, skipping");
            return;
        }
        SYNCHRO_STARTED = true;
        // Old samples are dropped, so the offset choice uses only this session's replies.
        mTimestamps.clear();
        switchSynchroMode(gatt);
    }

    /**
     * Clean timout if the insole is not answering
     */
    private void cleanTimeout(Runnable timeoutRunnable) {
        requestTimeoutHandler.removeCallbacks(timeoutRunnable);
    }

    /**
     * Reset timout if the insole is not answering
     */
    private void resetTimeout(Runnable timeoutRunnable) {
        cleanTimeout(timeoutRunnable);
        // Removing first keeps at most one pending instance of each runnable; 2000 ms is the
        // timeout for every step.
        requestTimeoutHandler.postDelayed(timeoutRunnable, 2000L);
    }

    /**
     * Request frames from the insole
     */
    private void requestFrames(BluetoothGatt gatt) {
        if (!SYNCHRO_STARTED) return;

        currentNbStridesReceived = 0;
        insoleInfoInterface.onBatchSynchroProgress(0, isRightSide);
        // With 0 mismatches this gives 200 strides, 1 mismatch gives 100, and 2 or more give 50.
        long nbFrames = Math.max(MIN_SIZE_BATCH_FRAMES, SIZE_BATCH_FRAMES - nbMismatchFrames * 100);
        // Example: with 130 strides left and no mismatch, 130 are requested, which is the whole
        // remainder.
        if (nbFrames < nbStrides) {
            nbStridesRequested = nbFrames;
        } else {
            nbStridesRequested = nbStrides;
        }
        Log.d(TAG, "Requesting " + nbStridesRequested + " strides");
        // The payload is the message number followed by the count as 16-bit little-endian; for
        // example, 200 becomes C8 00.
        write(gatt, ID, new byte[]{FRAMES_RECEIVED, (byte) (nbStridesRequested & 0xFF),
                (byte) ((nbStridesRequested >> 8) & 0xFF)});

        // Armed after writing; strideReceived re-arms it on each stride, so the timeout measures
        // silence between strides, not the total batch time.
        resetTimeout(requestFramesTimeoutRunnable);
    }

    /**
     * Parse synchro info frames
     *
     * @param synchroStatus
     */
    private void newSynchroInfoFrame(ByteBuffer bb, int synchroStatus, BluetoothGatt gatt) {
        // Taken before parsing, as the client time at which this reply arrived.
        long finalTimestamp = System.currentTimeMillis();
        // These locals shadow the fields of the same names; the fields are written only through
        // this below.
        long nbStrides = FrameParser.getUint32(bb);
        long insoleSynchroTimestamp = FrameParser.getTimestamp(bb);
        int status = FrameParser.getUint8(bb);
        // Reported even when synchro is not running, because the gate comes after it.
        insoleInfoInterface.onSynchroInfo(insoleSynchroTimestamp, synchroStatus, nbStrides, status, isRightSide);
        if (!SYNCHRO_STARTED) return;
        if (synchroStatus == 1) {
            // Five samples are stored, each followed by a new info request; the sixth status-1
            // reply triggers the choice and is not itself stored.
            if (mTimestamps.size() >= NUMBER_TIMESTAMP_INTERVAL_REQUESTS) {
                this.insoleSynchroTimestamp = mTimestamps.get(0).get(0);
                this.clientSynchroTimestamp = mTimestamps.get(0).get(1);
                // keep the sample with the smallest client/insole offset
                for (ArrayList<Long> ltimestamp : mTimestamps) {
                    // The offset is client time minus insole time; the strict less-than keeps the
                    // earliest of equal pairs.
                    if (ltimestamp.get(1) - ltimestamp.get(0) < clientSynchroTimestamp - this.insoleSynchroTimestamp) {
                        this.insoleSynchroTimestamp = ltimestamp.get(0);
                        this.clientSynchroTimestamp = ltimestamp.get(1);
                    }
                }
                this.nbStrides = nbStrides;
                startNbStrides = nbStrides;
                checkNbStrides(gatt);
            } else {
                mTimestamps.add(new ArrayList<Long>() {{
                    add(insoleSynchroTimestamp);
                    add(finalTimestamp);
                }});
                requestSynchroInfo(gatt);
            }
        } else {
            Log.d(TAG, "Synchro status not correct: " + synchroStatus + ", should be == 1");
            // Any other status stops the sequence without notifying the listener.
            SYNCHRO_STARTED = false;
        }
    }

    private void checkNbStrides(BluetoothGatt gatt) {
        // Reached both after the initial info reply and after each batch confirmation.
        if (nbStrides == 0) {
            Log.i(TAG, "All frames received, finishing synchro");
            insoleInfoInterface.onSynchroAllStridesReceived(isRightSide);
        } else {
            requestFrames(gatt);
        }
    }

    /**
     * Parse Synchro ACK frames
     *
     * @param ackNumber
     */
    private void newAckFrames(int ackNumber) {
        // ACK 0 only acknowledges the requested count; ACK 1 ends the batch and leaves the
        // decision to the listener.
        if (ackNumber == 0) {
            Log.d(TAG, "Number of frames ACK");
        } else if (ackNumber == 1) {
            Log.d(TAG, "all frames sent ACK");
            cleanTimeout(requestFramesTimeoutRunnable);
            insoleInfoInterface.onSynchroBatchDone(nbStridesRequested, isRightSide);
        }
    }

    /**
     * Called once the listener has verified the batch; resetting the mismatch count makes the next
     * request full size again.
     */
    public void batchOK() {
        Log.d(TAG, "All frames sent by the insole for the current batch have been received");
        nbMismatchFrames = 0;
        requestNextBatch(gatt);
    }

    /**
     * Sends no confirmation, so nbStrides is unchanged and the same strides are requested again in
     * a smaller batch.
     */
    public void batchKO() {
        nbMismatchFrames += 1;
        Log.i(TAG, "Incorrect number of strides received: " + currentNbStridesReceived + "/" + nbStridesRequested);
        requestFrames(gatt);
    }

    public void strideReceived(int strideNumber) {
        // Example: stride 50 of a 200-stride batch reports 25 percent.
        insoleInfoInterface.onBatchSynchroProgress(Math.round((1f * strideNumber / nbStridesRequested) * 100), isRightSide);
        resetTimeout(requestFramesTimeoutRunnable);
    }

    /**
     * Stops every retry and marks synchro stopped; counters and timestamp samples are kept until
     * the next startSynchro, which drops the samples.
     */
    public void clean() {
        cleanTimeout(requestFramesTimeoutRunnable);
        cleanTimeout(requestSynchroModeTimeoutRunnable);
        cleanTimeout(requestSynchroInfoTimeoutRunnable);
        cleanTimeout(requestEndSynchroTimeoutRunnable);
        SYNCHRO_STARTED = false;
    }

    /**
     * Sends the end request only once every stride has been counted down; otherwise it does
     * nothing.
     */
    public void endSynchro() {
        if (nbStrides == 0) endSynchro(gatt);
    }

    /**
     * Both getters return the chosen pair, which is valid once the sixth status reply has been
     * processed; before that they hold 0 or the previous session's pair.
     */
    public long getInsoleSynchroTimestamp() {
        return insoleSynchroTimestamp;
    }

    public long getClientSynchroTimestamp() {
        return clientSynchroTimestamp;
    }
}
