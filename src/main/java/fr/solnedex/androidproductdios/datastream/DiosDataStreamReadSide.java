/*
 * Keeps running means for the rows of one foot, each mean read from its own column of the row.
 */
package fr.solnedex.androidproductdios.datastream;

public class DiosDataStreamReadSide {

    /**
     * counter weights the general means, and asymmetryCounter weights only the two support means,
     * which are updated just on rows with asymmetry data, so the two counts can differ.
     */
    private int counter = 0;
    private int asymmetryCounter = 0;

    private float strideLength = 0;
    private float strideDuration = 0;
    private float strideVelocity = 0;
    private float swingPercentage = 0;
    private float stancePercentage = 0;
    private float widthMotion = 0;
    private float stepTime = 0;
    private float stepLength = 0;
    private float singleSupportPercentage = 0;
    private float doubleSupportPercentage = 0;

    public void update(String[] rawData) {
        widthMotion = UtilsDataStream.updateMean(rawData[4], widthMotion, counter);
        stepTime = UtilsDataStream.updateMean(rawData[15], stepTime, counter);
        stepLength = UtilsDataStream.updateMean(rawData[16], stepLength, counter);
        strideLength = UtilsDataStream.updateMean(rawData[3], strideLength, counter);
        strideDuration = UtilsDataStream.updateMean(rawData[8], strideDuration, counter);
        // Column 9 is also averaged over all rows in DiosDataStreamRead; here it is averaged for
        // this side only.
        strideVelocity = UtilsDataStream.updateMean(rawData[9], strideVelocity, counter);
        swingPercentage = UtilsDataStream.updateMean(rawData[13], swingPercentage, counter);
        stancePercentage = UtilsDataStream.updateMean(rawData[14], stancePercentage, counter);

        // Asymmetry data
        if (UtilsDataStream.hasAsymmetryData(rawData)) {
            singleSupportPercentage = UtilsDataStream.updateMean(rawData[21], singleSupportPercentage, asymmetryCounter);
            doubleSupportPercentage = UtilsDataStream.updateMean(rawData[22], doubleSupportPercentage, asymmetryCounter);
            // Incremented after both support means, so updateMean is given the count from before
            // this row.
            asymmetryCounter++;
        }

        counter++;
    }

    public int getCounter() {
        return counter;
    }

    public float getStrideLength() {
        return strideLength;
    }

    public float getStrideDuration() {
        return strideDuration;
    }

    public float getStrideVelocity() {
        return strideVelocity;
    }

    public float getSwingPercentage() {
        return swingPercentage;
    }

    public float getStancePercentage() {
        return stancePercentage;
    }

    public float getWidthMotion() {
        return widthMotion;
    }

    public float getStepTime() {
        return stepTime;
    }

    public float getStepLength() {
        return stepLength;
    }

    public float getSingleSupportPercentage() {
        return singleSupportPercentage;
    }

    public float getDoubleSupportPercentage() {
        return doubleSupportPercentage;
    }

}
