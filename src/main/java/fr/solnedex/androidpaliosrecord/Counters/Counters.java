/*
 * Groups nine named tallies for one recording: per-side stride, metric-miss, IMU and capa
 * counters, plus one overall stride counter. Callers fetch a counter either with a side flag or
 * with an explicit getter, then raise it directly. reset() zeroes all nine together, and
 * getCounterHashMap() turns the eight per-side counters into a key-to-value map for upload. The
 * string given to each Counter becomes its key in that map.
 */
package fr.solnedex.androidpaliosrecord.Counters;

import java.util.HashMap;

public class Counters {

    private Counter leftStrideCounter;
    private Counter rightStrideCounter;

    private Counter leftMetricMissCounter;
    private Counter rightMetricMissCounter;

    private Counter leftImuCounter;
    private Counter rightImuCounter;

    private Counter leftCapaCounter;
    private Counter rightCapaCounter;

    /**
     * Counts strides on both sides. It has no side twin and is never put into the map built by
     * getCounterHashMap().
     */
    private Counter strideCounter;


    public Counters() {
        this.leftStrideCounter = new Counter("counterLeftStride");
        this.rightStrideCounter = new Counter("counterRightStride");

        this.leftMetricMissCounter = new Counter("counterLeftMissStride");
        this.rightMetricMissCounter = new Counter("counterRightMissStride");

        this.leftImuCounter = new Counter("counterLeftIMU");
        this.rightImuCounter = new Counter("counterRightIMU");

        this.leftCapaCounter = new Counter("counterLeftCapa");
        this.rightCapaCounter = new Counter("counterRightCapa");

        this.strideCounter = new Counter("counterStride");
    }

    /**
     * Zeroes all nine counters, including the overall stride counter, so a new recording starts
     * from nothing.
     */
    public void reset() {
        this.leftStrideCounter.reset();
        this.rightStrideCounter.reset();

        this.leftMetricMissCounter.reset();
        this.rightMetricMissCounter.reset();

        this.leftImuCounter.reset();
        this.rightImuCounter.reset();

        this.leftCapaCounter.reset();
        this.rightCapaCounter.reset();

        this.strideCounter.reset();
    }

    /**
     * Builds a fresh map holding only the per-side counters whose value is above zero, each under
     * its Counter key; the overall stride counter is left out. For example, with three left
     * strides, one right IMU count and everything else at zero, the map holds counterLeftStride=3
     * and counterRightIMU=1. With every counter at zero the map is empty.
     */
    public HashMap<String, Object> getCounterHashMap() {
        HashMap<String, Object> counters = new HashMap<>();

        if (this.leftStrideCounter.getValue() > 0) {
            counters.put(this.leftStrideCounter.getKey(), this.leftStrideCounter.getValue());
        }
        if (this.rightStrideCounter.getValue() > 0) {
            counters.put(this.rightStrideCounter.getKey(), this.rightStrideCounter.getValue());
        }

        if (this.leftMetricMissCounter.getValue() > 0) {
            counters.put(this.leftMetricMissCounter.getKey(), this.leftMetricMissCounter.getValue());
        }
        if (this.rightMetricMissCounter.getValue() > 0) {
            counters.put(this.rightMetricMissCounter.getKey(), this.rightMetricMissCounter.getValue());
        }

        if (this.leftImuCounter.getValue() > 0) {
            counters.put(this.leftImuCounter.getKey(), this.leftImuCounter.getValue());
        }
        if (this.rightImuCounter.getValue() > 0) {
            counters.put(this.rightImuCounter.getKey(), this.rightImuCounter.getValue());
        }

        if (this.leftCapaCounter.getValue() > 0) {
            counters.put(this.leftCapaCounter.getKey(), this.leftCapaCounter.getValue());
        }
        if (this.rightCapaCounter.getValue() > 0) {
            counters.put(this.rightCapaCounter.getKey(), this.rightCapaCounter.getValue());
        }

        return counters;
    }

    /**
     * Picks the right-side counter when the flag is true and the left one otherwise; the three
     * side-flag methods below follow the same rule.
     */
    public Counter getStrideCounter(boolean isRightInsole) {
        return isRightInsole ? this.rightStrideCounter : this.leftStrideCounter;
    }

    public Counter getMetricMissCounter(boolean isRightInsole) {
        return isRightInsole ? this.rightMetricMissCounter : this.leftMetricMissCounter;
    }

    public Counter getImuCounter(boolean isRightInsole) {
        return isRightInsole ? this.rightImuCounter : this.leftImuCounter;
    }

    public Counter getCapaCounter(boolean isRightInsole) {
        return isRightInsole ? this.rightCapaCounter : this.leftCapaCounter;
    }

    public Counter getLeftStrideCounter() {
        return this.leftStrideCounter;
    }

    public Counter getRightStrideCounter() {
        return this.rightStrideCounter;
    }

    public Counter getLeftMetricMissCounter() {
        return this.leftMetricMissCounter;
    }

    public Counter getRightMetricMissCounter() {
        return this.rightMetricMissCounter;
    }

    public Counter getLeftImuCounter() {
        return this.leftImuCounter;
    }

    public Counter getRightImuCounter() {
        return this.rightImuCounter;
    }

    public Counter getLeftCapaCounter() {
        return this.leftCapaCounter;
    }

    public Counter getRightCapaCounter() {
        return this.rightCapaCounter;
    }

    /**
     * Returns the overall counter, not a side one; the boolean overload above picks a per-side
     * stride counter instead.
     */
    public Counter getStrideCounter() {
        return this.strideCounter;
    }
}
