/*
 * Folds CSV rows, handed over one at a time by DiosDataStreamReader.read, into statistics for a
 * whole record. Global counts and running means are kept here, while each row is also passed to
 * the left or right DiosDataStreamReadSide. The asymmetry getters compare the two sides' means, so
 * they are only meaningful after all rows have been fed in.
 */
package fr.solnedex.androidproductdios.datastream;

public class DiosDataStreamRead {

    /**
     * Passed to updateMean as the number of rows already averaged, so it must be incremented only
     * after both global means are updated.
     */
    private int counter = 0;

    private int numberStep = 0;
    private int numberStride = 0;
    /**
     * 0 means no row has been seen yet; after that it holds 1 for right or -1 for left, and any
     * side string other than "right" counts as left.
     */
    private int previousSide = 0;
    private int asymmetryCounter = 0;

    /**
     * 0 means unset, so it is read from column 5 of the first row; if that value is itself 0, the
     * next row sets it again.
     */
    private long firstHeelStrike1 = 0;
    private long recordDuration = 0;

    private float velocity = 0;
    private float cadence = 0;

    private DiosDataStreamReadSide left = new DiosDataStreamReadSide();
    private DiosDataStreamReadSide right = new DiosDataStreamReadSide();

    void update(String[] rawData) {
        if (firstHeelStrike1 == 0) {
            firstHeelStrike1 = Long.valueOf(rawData[5]);
        }

        // Update the number of steps
        if (previousSide == 0) {
            previousSide = rawData[2].equals("right") ? 1 : -1;
        } else {
            int currentSide = rawData[2].equals("right") ? 1 : -1;
            if (previousSide != currentSide) {
                // A step is counted only when the side changes: sides right, left, left, right
                // give 2 steps, while numberStride reaches 4.
                numberStep++;
            }
            previousSide = currentSide;
        }

        // Record's duration
        recordDuration = Long.valueOf(rawData[7]) - firstHeelStrike1;

        // Update global's average
        velocity = UtilsDataStream.updateMean(rawData[9], velocity, counter);
        cadence = UtilsDataStream.updateMean(rawData[10], cadence, counter);

        // Counts the rows that carry the asymmetry columns, as decided by hasAsymmetryData.
        if (UtilsDataStream.hasAsymmetryData(rawData)) {
            asymmetryCounter++;
        }

        // Update side
        updateSide(rawData, rawData[2]);

        // Both counters grow by one for each row passed in, so they stay equal.
        counter++;
        numberStride++;
    }

    private void updateSide(String[] rawData, String side) {
        if (side.equals("left")) {
            left.update(rawData);
        } else {
            right.update(rawData);
        }
    }

    public int getNumberStep() {
        return numberStep;
    }

    public int getNumberStride() {
        return numberStride;
    }

    public int getAsymmetryCounter() {
        return asymmetryCounter;
    }

    public long getRecordDuration() {
        return recordDuration;
    }

    public float getVelocity() {
        return velocity;
    }

    public float getCadence() {
        return cadence;
    }

    public DiosDataStreamReadSide getLeft() {
        return left;
    }

    public DiosDataStreamReadSide getRight() {
        return right;
    }

    /**
     * Asymmetry is the absolute difference of the side means: left 0.52 and right 0.48 give 0.04.
     * A side that got no rows keeps a mean of 0.
     */
    public float getAsymmetryStepTime() {
        return Math.abs(left.getStepTime() - right.getStepTime());
    }

    public float getAsymmetryStepLength() {
        return Math.abs(left.getStepLength() - right.getStepLength());
    }

    public float getAsymmetryStrideDuration() {
        return Math.abs(left.getStrideDuration() - right.getStrideDuration());
    }

    public float getAsymmetryStrideLength() {
        return Math.abs(left.getStrideLength() - right.getStrideLength());
    }

    /**
     * These side means are built only from rows that have asymmetry data.
     */
    public float getAsymmetrySingleSupportPercentage() {
        return Math.abs(left.getSingleSupportPercentage() - right.getSingleSupportPercentage());
    }

}
