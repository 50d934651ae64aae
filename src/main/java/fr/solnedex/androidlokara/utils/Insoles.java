/*
 * Holds one shared session for a pair of insoles, from connection to data synchro.
 * startConnectionProcess connects the left insole, or the right one if there is no left, and the
 * left insole's ready event then connects the right one once. Events from the insoles arrive
 * through insoleInfoInterface, and processed strides and distance arrive through productDios; both
 * are relayed to whichever listeners are set at that moment. startSynchroProcess creates the
 * SynchroWrapper that the later synchro callbacks use, so it must run before them. disconnect,
 * also fired by the five-minute inactivity timeout, drops the listeners, the pair and the battery
 * levels.
 */
package fr.solnedex.androidlokara.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import fr.solnedex.androidpaliosrecord.Record;
import fr.solnedex.androidproductdios.ProductDios;
import fr.solnedex.androidproductdios.interfaces.InterfaceDios;
import fr.solnedex.androidproductdios.models.DiosStride;
import fr.solnedex.androidproductdios.utils.SynchroWrapper;
import fr.solnedex.insoleapi.interfaces.InsoleInfoInterface;
import fr.solnedex.insoleapi.models.Insole;
import fr.solnedex.insoleapi.models.Pair;
import fr.solnedex.insoleapi.utils.ConnectionTimes;

public class Insoles {
    /**
     * Created on the first getInstance call; disconnect replaces the pair and listeners but keeps
     * this instance.
     */
    private static Insoles mInsoles;
    private Pair pair = new Pair();
    /**
     * Holds one of the STATUS constants; hasStartedConnection relies on their order DISCONNECTED <
     * CONNECTION_STARTED < CALIBRATED.
     */
    private int status = STATUS.DISCONNECTED;
    private updatePairListener pairListener = null;
    private initInsolesListener initInsolesListener = null;
    private insolesDataListener insolesDataListener = null;
    private Context context = null;
    /**
     * Makes sure the right insole is connected only once per connection process, even if the left
     * one reports ready again.
     */
    private boolean hasStartedRightConnection = false;
    /**
     * Last state of charge per side, or -1 until a battery report arrives while a data listener is
     * set; disconnect sets both back to -1.
     */
    private int leftLastSOC = -1;
    private int rightLastSOC = -1;
    /**
     * Bound to the main looper, so the inactivity disconnect runs on the UI thread.
     */
    private Handler timeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * Assigned in getInstance rather than here because the runnable calls disconnect on the shared
     * instance.
     */
    private Runnable timeoutInactivityRunnable;
    /**
     * Per-side synchro flags and percentages; startSynchroProcess resets all four.
     */
    private boolean mSynchroDoneLeftSide = false;
    private boolean mSynchroDoneRightSide = false;
    private int mSynchroPercentageLeftSide = 0;
    private int mSynchroPercentageRightSide = 0;
    /**
     * Null until startSynchroProcess; onSynchroFlush, onSynchroBatchDone and
     * onSynchroAllStridesReceived call it directly.
     */
    private SynchroWrapper mSynchroWrapper;

    /**
     * Each callback is relayed to the data listener when one is set; otherwise the event is
     * dropped.
     */
    private ProductDios productDios = new ProductDios(new InterfaceDios() {
        @Override
        public void onStride(DiosStride stride) {
            if (insolesDataListener != null) {
                insolesDataListener.onStride(stride);
            }
        }

        @Override
        public void onDistance(double distance) {
            if (insolesDataListener != null) {
                insolesDataListener.onDistance(distance);
            }
        }

        @Override
        public void onPostProcessedStride(DiosStride stride) {
            if (insolesDataListener != null) {
                insolesDataListener.onPostProcessedStride(stride);
            }
        }

        @Override
        public void onMissMetric(Boolean isRightSide) {
            if (insolesDataListener != null) {
                insolesDataListener.onMissMetric(isRightSide);
            }
        }
    });

    /**
     * Callbacks with an empty body are received and ignored.
     */
    private InsoleInfoInterface insoleInfoInterface = new InsoleInfoInterface() {
        @Override
        public void onSynchroInfo(long insoleTimestamp, int synchroStatus, long nbStrides, int status, boolean isRightSide) {

        }

        @Override
        public void onVersions(String firmware, String atmel, String hardware, int productId, String firmwareMode, String algoHash, int protocolVersion, int testNumber, boolean isRightSide) {

        }

        @Override
        public void onPowerMode(int mode, boolean isRightSide) {

        }

        @Override
        public void onRawFrequencies(long nbFramesImu, long nbFramesCapa, boolean isRightSide) {

        }

        @Override
        public void onGravityVector(float gravX, float gravY, float gravZ, double norm, boolean isRightSide) {

        }

        @Override
        public void onBQ(int[] bq, boolean isRightSide) {

        }

        @Override
        public void onFMEMCleared(boolean isRightSide, int ackNumber) {

        }

        @Override
        public void onReady(boolean isRightSide) {
            if (initInsolesListener != null) {
                initInsolesListener.onConnect(isRightSide);
            }
            if (insolesDataListener != null) {
                insolesDataListener.onConnect(isRightSide);
            }

            // Once the left insole is ready, start connecting the right one
            if (pair.isComplete() && !isRightSide && !hasStartedRightConnection) {
                // Set before connect so that a second ready event from the left side cannot start
                // another right connection.
                hasStartedRightConnection = true;
                final Insole right = pair.getRightInsole();
                connect(right);
            }
        }

        @Override
        public void onInitAlgo(boolean isRightSide) {
            if (initInsolesListener != null) {
                initInsolesListener.onCalibrated(isRightSide);
            }
        }

        @Override
        public void onCalibration(boolean isRightSide) {
            // Calibration of a side triggers algorithm initialisation on that insole, and
            // onInitAlgo then reports the side as calibrated.
            Insole insole = pair.getSide(isRightSide);
            insole.initAlgo();
        }

        @Override
        public void onImuConfig(String opMode, String dataRate, String acceleroFs, String gyroFs, boolean isRightSide) {

        }

        @Override
        public void onDisconnect(boolean isRightSide) {
            if (initInsolesListener != null) {
                initInsolesListener.onDisconnect(isRightSide);
            }
            if (insolesDataListener != null) {
                insolesDataListener.onDisconnect(isRightSide);
            }
        }

        @Override
        public void onRSSI(int rssi, boolean isRightSide) {

        }

        @Override
        public void onBattery(int percentageUSB, int percentageBatt, float voltage, int statusCharge, boolean isRightSide) {
            if (insolesDataListener != null) {
                // A charge status of 2 or more selects the USB percentage; below that, the battery
                // percentage is used. For example, status 2 with USB 80 and battery 60 gives 80.
                // The value is stored only when a data listener is set.
                int soc = ((statusCharge >= 2) ? percentageUSB : percentageBatt);
                if (isRightSide) {
                    rightLastSOC = soc;
                } else {
                    leftLastSOC = soc;
                }
                insolesDataListener.onBattery(soc, isRightSide);
            }
        }

        @Override
        public void onSynchroDone(boolean isRightSide) {
            if (isRightSide) {
                mSynchroDoneRightSide = true;
            } else {
                mSynchroDoneLeftSide = true;
            }
            // With a single insole, the first side that finishes is enough; with a full pair, both
            // flags must be set before the listener hears of it.
            if ((!pair.isComplete() || (mSynchroDoneLeftSide && mSynchroDoneRightSide))
                    && insolesDataListener != null) {
                insolesDataListener.onSynchroDone();
            }
        }

        @Override
        public void onSynchroFlush(boolean isRightSide) {
            mSynchroWrapper.flush(isRightSide);
        }

        @Override
        public void onSynchroProgress(int percentage, boolean isRightSide) {
            if (isRightSide) {
                mSynchroPercentageRightSide = percentage;
            } else {
                mSynchroPercentageLeftSide = percentage;
            }
            if (insolesDataListener != null) {
                // For example, left 40 and right 60 in a pair give an overall value of 50, and a
                // lone left insole at 40 gives 40.
                insolesDataListener.onSynchroProgress(
                        mSynchroPercentageLeftSide,
                        mSynchroPercentageRightSide,
                        // A single insole is the whole synchro; the absent side stays at 0.
                        pair.isComplete()
                                ? (mSynchroPercentageLeftSide + mSynchroPercentageRightSide) / 2
                                : mSynchroPercentageLeftSide + mSynchroPercentageRightSide);
            }
        }

        @Override
        public void onSynchroBatchDone(long nbPacket, boolean isRightSide) {
            Insole insole = pair.getSide(isRightSide);
            // The strides buffered for this batch must match the packet count the insole reports.
            // On a match the batch is handed on; otherwise the buffer is flushed and the insole's
            // synchro handler is told the batch failed.
            if (mSynchroWrapper.getNbStridesCurrentBatch(isRightSide) == nbPacket) {
                mSynchroWrapper.onBatchReady(isRightSide);
            } else {
                mSynchroWrapper.flush(isRightSide);
                insole.getRequestHandler().getHandlerSynchro().batchKO();
            }
        }

        @Override
        public void onSynchroAllStridesReceived(boolean isRightSide) {
            mSynchroWrapper.onSideSynchroFinished(isRightSide);
        }

        @Override
        public void onBatchSynchroProgress(int percentage, boolean isRightSide) {
            if (insolesDataListener != null) {
                insolesDataListener.onSynchroBatchProgress(percentage, isRightSide);
            }
        }
    };

    public static Insoles getInstance() {
        if (mInsoles == null) {
            mInsoles = new Insoles();

            mInsoles.timeoutInactivityRunnable = new Runnable() {
                @Override
                public void run() {
                    // The timeout runs the full disconnect, so all listeners and the pair are gone
                    // afterwards.
                    mInsoles.disconnect();
                }
            };
        }
        return mInsoles;
    }

    /**
     * Clears the right-connection flag so that the left side's ready event can connect the right
     * insole again. The right insole of a full pair is never connected here, only from onReady.
     */
    public void startConnectionProcess(Context ctx) {
        this.context = ctx;
        status = STATUS.CONNECTION_STARTED;
        hasStartedRightConnection = false;
        if (pair.isComplete() || pair.hasLeftInsole()) {
            final Insole left = pair.getLeftInsole();
            connect(left);
        } else {
            final Insole right = pair.getRightInsole();
            connect(right);
        }
    }

    /**
     * Listeners are cleared before the insoles are disconnected, so any callback that arrives
     * afterwards finds no listener. Callers that still hold the old Pair from getPair keep that
     * replaced object.
     */
    public void disconnect() {
        status = STATUS.DISCONNECTED;
        productDios.resetManagers();
        pairListener = null;
        initInsolesListener = null;
        insolesDataListener = null;
        for (Insole in : pair.getInsoles()) {
            in.disconnect();
        }
        hasStartedRightConnection = false;
        leftLastSOC = -1;
        rightLastSOC = -1;
        pair = new Pair();
        clearInactivityTimeout();
    }

    /**
     * Needs a listener from setPairListener, since it is called without a null check.
     */
    public void notifyUpdatePair() {
        pairListener.onUpdate();
    }

    public void resetProductDiosManagers() {
        productDios.resetManagers();
    }

    public void flushProductDiosManagers() {
        productDios.flushManagers();
    }

    private void connect(Insole insole) {
        // Uses the context saved by startConnectionProcess and sends every insole event to
        // insoleInfoInterface.
        productDios.connect(context, insole, insoleInfoInterface, false, false, false);
    }

    /**
     * Only insoles that are ready and have no versions yet are asked for them.
     */
    public void requestVersions() {
        for (Insole insole : pair.getInsoles()) {
            if (insole.isReady() && !insole.hasVersions()) {
                insole.requestVersions();
            }
        }
    }

    /**
     * Copies the connection times of each insole that is present into the record, then flushes
     * them so a later call does not add them twice.
     */
    public void pushConnectionTimes(final Record record) {
        if (pair.hasLeftInsole()) {
            for (ConnectionTimes connectionTimes : pair.getLeftInsole().getConnectionTimes()) {
                record.addConnectionTimes(connectionTimes);
            }
            pair.getLeftInsole().flushConnectionTimes();
        }
        if (pair.hasRightInsole()) {
            for (ConnectionTimes connectionTimes : pair.getRightInsole().getConnectionTimes()) {
                record.addConnectionTimes(connectionTimes);
            }
            pair.getRightInsole().flushConnectionTimes();
        }
    }

    public void startInactivityTimeout() {
        // Removing the pending runnable first keeps at most one timeout queued; the delay 5 * 60 *
        // 1000 is 300000 ms, or five minutes.
        clearInactivityTimeout();
        timeoutHandler.postDelayed(timeoutInactivityRunnable, 5 * 60 * 1000);
    }

    public void clearInactivityTimeout() {
        timeoutHandler.removeCallbacks(timeoutInactivityRunnable);
    }

    /**
     * False for an empty pair; otherwise true only if every insole is ready.
     */
    public boolean isPairReady() {
        boolean ready = true;
        if (pair.getInsoles().size() == 0) {
            return false;
        }
        for (Insole in : pair.getInsoles()) {
            if (!in.isReady()) {
                ready = false;
            }
        }
        return ready;
    }

    /**
     * Disables the ProductDios managers and resets the per-side synchro state. It then builds the
     * wrapper with each present side's synchro handler, using null for an absent side, and only
     * after that starts synchro on each insole.
     */
    public SynchroWrapper startSynchroProcess() {
        productDios.setManagersDisabled(true);
        mSynchroPercentageLeftSide = 0;
        mSynchroPercentageRightSide = 0;
        mSynchroDoneLeftSide = false;
        mSynchroDoneRightSide = false;

        mSynchroWrapper = new SynchroWrapper(productDios,
                pair.hasLeftInsole() ? pair.getLeftInsole().getRequestHandler().getHandlerSynchro() : null,
                pair.hasRightInsole() ? pair.getRightInsole().getRequestHandler().getHandlerSynchro() : null);

        if (pair.hasLeftInsole()) {
            pair.getLeftInsole().startSynchroProcess();
        }
        if (pair.hasRightInsole()) {
            pair.getRightInsole().startSynchroProcess();
        }
        return mSynchroWrapper;
    }

    //
    // Getters & setters
    //

    public Pair getPair() {
        return pair;
    }

    public void setPairListener(updatePairListener listener) {
        pairListener = listener;
    }

    public void setInitInsolesListener(initInsolesListener listener) {
        initInsolesListener = listener;
    }

    public void setInsolesDataListener(insolesDataListener listener) {
        insolesDataListener = listener;
    }

    public boolean hasStartedConnection() {
        // True for both CONNECTION_STARTED and CALIBRATED because of the constants' order.
        return (status >= STATUS.CONNECTION_STARTED);
    }

    public boolean isCalibrated() {
        return (status == STATUS.CALIBRATED);
    }

    /**
     * Only this setter sets CALIBRATED; the onInitAlgo callback does not change status.
     */
    public void setInsolesCalibratedStatus() {
        status = STATUS.CALIBRATED;
    }


    public int getLeftLastSOC() {
        // -1 means no battery level has been recorded since the last disconnect.
        return leftLastSOC;
    }

    public int getRightLastSOC() {
        return rightLastSOC;
    }


    //
    // Interfaces
    //

    public interface updatePairListener {
        void onUpdate();
    }

    public interface initInsolesListener {
        void onCalibrated(boolean isRight);

        void onConnect(boolean isRight);

        void onDisconnect(boolean isRight);
    }

    public interface insolesDataListener {
        void onStride(DiosStride stride);
        void onDistance(double distance);
        void onPostProcessedStride(DiosStride stride);
        void onMissMetric(boolean isRight);
        void onBattery(int soc, boolean isRight);

        void onDisconnect(boolean isRight);

        void onConnect(boolean isRight);

        /**
         * overall is the average of both sides for a pair, or the single side's own value when
         * only one insole is present.
         */
        void onSynchroProgress(int left, int right, int overall);

        void onSynchroBatchProgress(int percentage, boolean isRightSide);

        /**
         * Fired when the lone insole finishes, or for a pair once both sides have finished.
         */
        void onSynchroDone();
    }
}
