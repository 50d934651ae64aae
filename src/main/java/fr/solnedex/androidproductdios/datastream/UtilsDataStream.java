/*
 * Helpers for parsed rows of the metrics CSV and for a running mean.
 */
package fr.solnedex.androidproductdios.datastream;

public class UtilsDataStream {

    static boolean shouldSkip(String flag) {
        return flag.length() != 0;
    }

    /**
     * True when columns 19, 23 and 25 (singleSupportDuration, asymmetryParamStrideDuration and
     * asymmetryParamSingleSupportPercentage in the writer's layout) are all nonzero.
     */
    static boolean hasAsymmetryData(final String[] line) {
        return Math.signum(Float.valueOf(line[19])) != 0 &&
                Math.signum(Float.valueOf(line[23])) != 0 &&
                Math.signum(Float.valueOf(line[25])) != 0;
    }

    static float updateMean(String value, float mean, int count) {
        return (mean * count + Float.valueOf(value)) / (count + 1);
    }
}
