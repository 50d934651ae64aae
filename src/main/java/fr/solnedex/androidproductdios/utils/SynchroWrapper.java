/*
 * Merges strides from the left and right insoles during a synchronisation, in batches, and
 * forwards them to the post-processing manager in client-timestamp order. Strides arrive through
 * newDiosStrides. onBatchReady marks a side's batch complete, and once the other side is also
 * ready or already finished, the two lists are merged and both sides are acknowledged with
 * batchOK. Strides left on one side after a merge wait for the next batch, and their per-side
 * count drives flush and getNbStridesCurrentBatch. onSideSynchroFinished pushes what is left and
 * ends the handlers once both sides are done.
 */
package fr.solnedex.androidproductdios.utils;

import android.util.Log;

import fr.solnedex.androidproductdios.ProductDios;
import fr.solnedex.androidproductdios.models.DiosStride;
import fr.solnedex.insoleapi.endpoints.requests.Synchro;

import java.util.ArrayList;

public class SynchroWrapper {
    private ProductDios productDios;
    private Synchro leftSynchroHandler;
    private Synchro rightSynchroHandler;
    private ArrayList<DiosStride> leftStrides;
    private ArrayList<DiosStride> rightStrides;

    private boolean finishedSynchroLeft;
    private boolean finishedSynchroRight;

    private boolean batchReadyLeft = false;
    private boolean batchReadyRight = false;

    /**
     * Strides of each list held back by the last merge; they sit at the front of the list, ahead
     * of the current batch.
     */
    private int nbStridesRemainingPreviousBatchLeft = 0;
    private int nbStridesRemainingPreviousBatchRight = 0;
    private int counterNbStrides = 0;

    private static final String TAG = "SynchroWrapper";

    public SynchroWrapper(ProductDios productDios, Synchro leftSynchroHandler, Synchro rightSynchroHandler) {
        leftStrides = new ArrayList<>();
        rightStrides = new ArrayList<>();
        this.productDios = productDios;
        // A null handler marks its side finished from the start, so the other side's batches are
        // merged alone and batchOK returns before reaching the null handler.
        finishedSynchroLeft = leftSynchroHandler == null;
        finishedSynchroRight = rightSynchroHandler == null;
        this.leftSynchroHandler = leftSynchroHandler;
        this.rightSynchroHandler = rightSynchroHandler;
    }

    private void sortPushStrides() {
        Log.d(TAG, "sortPushStrides, left size: " + leftStrides.size() + " - right size: " + rightStrides.size());
        if (rightStrides.size() == 0 || leftStrides.size() == 0) {
            if (rightStrides.size() == 0 && leftStrides.size() == 0) {
                Log.e(TAG, "Sort one side when both are empty");
                return;
            }
            // sort one side
            ArrayList<DiosStride> remainingStrides = rightStrides.size() > 0 ? rightStrides : leftStrides;
            for (DiosStride diosStride: remainingStrides) {
                ++counterNbStrides;
                productDios.getPostProcessingManager().newStride(diosStride);
            }
            remainingStrides.clear();
        } else {
            // sort two sides
            DiosStride leftStride = leftStrides.get(0);
            DiosStride rightStride = rightStrides.get(0);
            // Two-way merge by client timestamp, with ties going to the left side. It stops as
            // soon as either list empties. Example: left 10, 30 and right 20 push 10 then 20; 30
            // stays, so the left remaining count becomes 1.
            while (leftStrides.size() > 0 && rightStrides.size() > 0) {
                DiosStride stride;
                ArrayList<DiosStride> sourceStrides;
                if (leftStride.getClientTimestamp() > rightStride.getClientTimestamp()) {
                    stride = rightStride;
                    sourceStrides = rightStrides;
                } else {
                    stride = leftStride;
                    sourceStrides = leftStrides;
                }
                ++counterNbStrides;
                productDios.getPostProcessingManager().newStride(stride);
                sourceStrides.remove(0);
                if (sourceStrides.size() > 0) {
                    // Only the head of the list just shortened is refreshed; this relies on
                    // newDiosStrides having placed each stride in the list of its own side.
                    if (stride.isRightSide()) {
                        rightStride = rightStrides.get(0);
                    } else {
                        leftStride = leftStrides.get(0);
                    }
                }
            }
        }

        nbStridesRemainingPreviousBatchRight = rightStrides.size();
        nbStridesRemainingPreviousBatchLeft = leftStrides.size();
    }

    private void batchOK(boolean rightSide) {
        Log.d(TAG, "try batchOK for " + (rightSide ? "right" : "left") + " side" );
        // A finished side is not acknowledged, and neither is a side holding over 100 strides. Its
        // ready flag then stays set, so the other side's next onBatchReady merges again.
        if (rightSide && (finishedSynchroRight || rightStrides.size() > 100))
            return;
        if (!rightSide && (finishedSynchroLeft || leftStrides.size() > 100))
            return;
        Log.d(TAG, "batchOK for " + (rightSide ? "right" : "left") + " side" );
        if (rightSide) {
            rightSynchroHandler.batchOK();
            batchReadyRight = false;
        } else {
            leftSynchroHandler.batchOK();
            batchReadyLeft = false;
        }
    }

    public void newDiosStrides(DiosStride diosStride) {
        if (diosStride.isRightSide())
            rightStrides.add(diosStride);
        else
            leftStrides.add(diosStride);
    }

    public void onBatchReady(boolean rightSide) {
        Log.d(TAG, "onBatchReady for " + (rightSide ? "right" : "left") + " side" );
        Log.d(TAG, "batch size: " + (rightSide ? rightStrides.size() : leftStrides.size()));
        if (rightSide)
            batchReadyRight = true;
        else
            batchReadyLeft = true;

        boolean isOppositeBatchReady = rightSide ? batchReadyLeft : batchReadyRight;
        boolean oppositeSynchroFinished = rightSide ? finishedSynchroLeft : finishedSynchroRight;
        // With the opposite side finished there is nothing more to wait for from it, so this batch
        // is merged alone.
        if (isOppositeBatchReady || oppositeSynchroFinished) {
            sortPushStrides();
            batchOK(true);
            batchOK(false);
        }
    }

    public void onSideSynchroFinished(boolean rightSide) {
        Log.d(TAG, "onSideSynchroFinished for " + (rightSide ? "right" : "left") + " side" );
        if (rightSide)
            finishedSynchroRight = true;
        else
            finishedSynchroLeft = true;

        if (finishedSynchroRight && finishedSynchroLeft) {
            Log.d(TAG, "both insoles have finished the synchro");
            if (leftStrides.size() > 0 && rightStrides.size() > 0)
                Log.e(TAG, "Both strides array should never be filled, left: " + leftStrides.size() + " - right: " + rightStrides.size());
            if (leftStrides.size() != 0 || rightStrides.size() != 0)
                sortPushStrides();

            Log.d("DEBUG", "Number of strides seen: " + counterNbStrides);

            // Reset so that a later flush clears whole lists and the batch count equals the list
            // size.
            nbStridesRemainingPreviousBatchLeft = 0;
            nbStridesRemainingPreviousBatchRight = 0;

            if (leftSynchroHandler != null)
                leftSynchroHandler.endSynchro();
            if (rightSynchroHandler != null)
                rightSynchroHandler.endSynchro();
        } else {
            // The other side's batch was waiting on this side, so it is now merged and
            // acknowledged.
            if (rightSide && batchReadyLeft || !rightSide && batchReadyRight) {
                sortPushStrides();
                batchOK(!rightSide);
            }
        }
    }

    /**
     * Drops one side's current batch and keeps the strides held back from the previous merge.
     * Example: 7 strides with 2 remaining removes indices 6 down to 2, and going from the end
     * keeps the lower indices valid.
     */
    public void flush(boolean rightSide) {
        Log.d(TAG, "flush for " + (rightSide ? "right" : "left") + " side" );

        int nbStridesRemainingPreviousBatch = rightSide ? nbStridesRemainingPreviousBatchRight : nbStridesRemainingPreviousBatchLeft;
        ArrayList<DiosStride> strides = rightSide ? rightStrides : leftStrides;

        if (nbStridesRemainingPreviousBatch == 0) {
            Log.d("DEBUG", "full flush");
            strides.clear();
        } else {
            Log.d("DEBUG", "flush strides: " + strides.size());
            Log.d("DEBUG", "remaining: " + nbStridesRemainingPreviousBatch);
            for (int i = strides.size() - 1; i >= nbStridesRemainingPreviousBatch; --i)
                strides.remove(i);
            Log.d("DEBUG", "flushed strides: " + strides.size());
        }
    }

    /**
     * Example: 7 strides with 2 held back gives a current batch of 5.
     */
    public int getNbStridesCurrentBatch(boolean rightSide) {
        if (rightSide)
            return rightStrides.size() - nbStridesRemainingPreviousBatchRight;
        return leftStrides.size() - nbStridesRemainingPreviousBatchLeft;
    }
}
