/*
 * Estimates walked distance from stride velocities. Within a segment, distance is the mean
 * velocity of its strides times the whole seconds elapsed since its first stride, and finished
 * segments add up in currentDistance. A segment closes when it reaches 5 m or when two strides are
 * more than 10 s apart. Elapsed time assumes strides arrive in clientTimestamp order.
 */
package fr.solnedex.androidproductdios.managers;

import fr.solnedex.androidproductdios.models.DiosStride;

public class DistanceManager {

    private int numberStrides = 0;
    private long startTime = 0;
    private double sumVelocity = 0;
    private double currentDistance = 0;
    private long previousStrideTime = 0;
    /**
     * Holds the last segment distance computed, so a 10 s gap can add it to currentDistance before
     * resetting.
     */
    private double distanceIntervalWithoutCurrentStride = 0;

    public double newStride(DiosStride diosStride) {

        if (numberStrides == 0) {
            startTime = diosStride.getClientTimestamp();
        }

        long currentStrideTime = diosStride.getClientTimestamp();
        double currentVelocity = diosStride.getVelocity();

        // case there is a 10-s gap between 2 strides, reset calculations
        if (previousStrideTime != 0 && currentStrideTime - previousStrideTime > 10000) {
            currentDistance += distanceIntervalWithoutCurrentStride;
            customReset(0, 0, 0);
            // The stride after the gap is not counted. Since numberStrides is now 0, the next call
            // starts a fresh segment at its own timestamp.
            return currentDistance;
        }

        previousStrideTime = currentStrideTime;
        sumVelocity += currentVelocity;
        numberStrides++;

        double averageVelocity = sumVelocity / numberStrides;
        // elapsed time in whole seconds
        double timediff = (currentStrideTime - startTime) / 1000;
        // Example: a mean of 1.2 m/s at 4.5 s gives 4 s and 4.8 m. At 5.2 s it gives 6.0 m, which
        // closes the segment.
        double distanceIntervalWithCurrentStride = averageVelocity * timediff;
        distanceIntervalWithoutCurrentStride = distanceIntervalWithCurrentStride;
        double totalDistance = currentDistance + distanceIntervalWithCurrentStride;

        // case we have walked in straight line for 5 meters or more
        if (distanceIntervalWithCurrentStride >= 5) {
            // reset calculations,
            currentDistance += distanceIntervalWithCurrentStride;
            customReset(currentStrideTime, currentVelocity, 1);
            // customReset cleared previousStrideTime, so it is restored here to keep the gap check
            // active for the next stride.
            previousStrideTime = currentStrideTime;
        }

        return totalDistance;
    }

    private void customReset(long startTime, double sumVelocity, int numberStrides) {
        this.startTime =  startTime;
        this.sumVelocity =  sumVelocity;
        this.numberStrides =  numberStrides;

        previousStrideTime = 0;
        distanceIntervalWithoutCurrentStride = 0;
    }

    public void reset() {
        currentDistance = 0;
        customReset(0, 0, 0);
    }
}
