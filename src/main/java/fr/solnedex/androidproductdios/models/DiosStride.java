/*
 * Holds one stride's raw timing and length values, filled by protocol subclasses, and derives gait
 * metrics from them. computeMetrics shifts event times from packet time onto the client clock and
 * derives durations, velocity, cadence, and swing and stance shares. updateClientTimestamp undoes
 * that shift and reruns the computation against a new clock reference.
 * computeMetricsWithPreviousStride adds step, support and asymmetry values from the preceding
 * stride of the other foot, which PostProcessingManager supplies in toe off order.
 */
package fr.solnedex.androidproductdios.models;

import fr.solnedex.insoleapi.models.Stride;
import fr.solnedex.insoleapi.utils.FrameParser;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Data Model of a stride instance
 */

public class DiosStride extends Stride {

    /**
     * Stride length in metres and width motion, set by the subclass frame parsers before
     * computeMetrics runs.
     */
    float strideLength;
    float widthMotion;
    /** Timestamp of the first heel strike in ms, time in the packet */
     long timeHeelStrike1;
    /** Timestamp of the second heel strike in ms, time in the packet */
     long timeHeelStrike2;
    /** Timestamp of toe off in ms, time in the packet */
     long timeToeOff;
    /**
     * Set by subclasses when a debug frame was parsed; it decides whether getHashMap includes the
     * debug keys.
     */
    boolean hasDebug = false;

    /**
     * Chooses which trailing columns DiosDataStreamWriter fills: 0 leaves them empty, and 1 reads
     * them from a DiosStride1.
     */
    private int protocolVersion;

    private float strideDuration = 0;
    private double velocity = 0; // m/s
    private double cadence = 0; // stride/min
    private long swingDuration = 0;
    private long stanceDuration = 0;
    private float swingPercentage = 0;
    private float stancePercentage = 0;
    /**
     * Packet timestamp minus client timestamp from the last computeMetrics call. It is kept so
     * updateClientTimestamp can restore the packet-time event values.
     */
    private long deltaT;
    private float debug1;
    private float debug2;
    private float debug3;
    private float debug4;

    // Temporal Parameters
    private long stepTime = 0;
    private float stepLength = 0;
    private double singleSupportDuration = 0;
    private double doubleSupportDuration = 0;
    private double singleSupportPercentage = 0;
    private double doubleSupportPercentage = 0;

    private double asymmetryParamStrideDuration = 0;
    private double asymmetryParamStrideLength = 0;
    private double asymmetryParamSingleSupportPercentage = 0;
    private long asymmetryParamStepTime = 0;
    private float asymmetryParamStepLength = 0;

    DiosStride(String side, int protocolVersion) {
        super(side);
        this.protocolVersion = protocolVersion;
    }

    @Override
    public HashMap<String, Object> getHashMap() {
        // Built with an instance initializer on an anonymous HashMap subclass. The superclass map
        // is merged afterwards, so its keys win on a name clash. protocolVersion and deltaT are
        // left out.
        HashMap<String, Object> map = new HashMap<String, Object>() {{
            put("strideLength", strideLength);
            put("widthMotion", widthMotion);
            put("timeHeelStrike1", timeHeelStrike1);
            put("timeHeelStrike2", timeHeelStrike2);
            put("timeToeOff", timeToeOff);
            if (hasDebug) {
                put("debug1", debug1);
                put("debug2", debug2);
                put("debug3", debug3);
                put("debug4", debug4);
            }
            put("strideDuration", strideDuration);
            put("velocity", velocity);
            put("cadence", cadence);
            put("swingDuration", swingDuration);
            put("stanceDuration", stanceDuration);
            put("swingPercentage", swingPercentage);
            put("stancePercentage", stancePercentage);
            put("stepTime", stepTime);
            put("stepLength", stepLength);
            put("singleSupportDuration", singleSupportDuration);
            put("doubleSupportDuration", doubleSupportDuration);
            put("singleSupportPercentage", singleSupportPercentage);
            put("doubleSupportPercentage", doubleSupportPercentage);
            put("asymmetryParamStrideDuration", asymmetryParamStrideDuration);
            put("asymmetryParamStrideLength", asymmetryParamStrideLength);
            put("asymmetryParamSingleSupportPercentage", asymmetryParamSingleSupportPercentage);
            put("asymmetryParamStepTime", asymmetryParamStepTime);
            put("asymmetryParamStepLength", asymmetryParamStepLength);
        }};
        map.putAll(super.getHashMap());
        return map;
    }

    /**
     * Reads four floats after the flag. It does not set hasDebug, so callers must set it for these
     * values to appear in getHashMap.
     */
    void setMdebug(ByteBuffer data) {
        data = FrameParser.setEndianness(data);
        // skip the flag field
        FrameParser.getUint32(data);
        debug1= FrameParser.getFloat(data);
        debug2= FrameParser.getFloat(data);
        debug3= FrameParser.getFloat(data);
        debug4= FrameParser.getFloat(data);
    }

    protected void computeMetrics() {
        // Not idempotent: each call subtracts deltaT from the event times again, which is why
        // updateClientTimestamp first adds the old offset back. Example: timestamp 10000 and
        // clientTimestamp 3000 give deltaT 7000, which moves a heel strike at 9000 to 2000.
        deltaT = (this.timestamp - this.clientTimestamp);
        timeHeelStrike1 = timeHeelStrike1 - deltaT;
        timeHeelStrike2 = timeHeelStrike2 - deltaT;
        timeToeOff = timeToeOff - deltaT;

        strideDuration = timeHeelStrike2 - timeHeelStrike1;

        // swing duration : between toe off and the next heel strike
        swingDuration = timeHeelStrike2 - timeToeOff;

        // stance duration : between heel strike and toe off of same foot
        stanceDuration = timeToeOff - timeHeelStrike1;

        // Computing velocity and cadence
        if (Math.signum(strideDuration) != 0) {
            // Example: strideLength 1.4 m over 1000 ms gives 1.4 m/s and cadence round(60 / 1.0) *
            // 2 = 120, and a 400 ms swing gives swingPercentage 40. With a zero stride duration
            // these three keep their earlier values, which are 0 on the first call, and
            // stancePercentage becomes 100.
            velocity = strideLength / (strideDuration / 1000.0);
            cadence = Math.round(60.0 / (strideDuration / 1000.0)) * 2.0;
            swingPercentage = Math.round(swingDuration / strideDuration * 100f);
        }

        stancePercentage = 100f - swingPercentage;
    }

    public void updateClientTimestamp(long timestampRef, long clientTimestampRef) {
        // Rebases clientTimestamp on a reference pair, keeping the stride's packet-time distance
        // from timestampRef. Example: references 10000 and 500000 with timestamp 9000 give 499000.
        this.clientTimestamp = clientTimestampRef - (timestampRef - timestamp);
        // Adding the previous deltaT restores packet times before computeMetrics subtracts the new
        // offset. A subclass override of computeMetrics runs here as well.
        timeHeelStrike1 += deltaT;
        timeHeelStrike2 += deltaT;
        timeToeOff += deltaT;

        computeMetrics();
    }

    public void computeMetricsWithPreviousStride(DiosStride previous, boolean isFirstStep) {
        // Called on the earlier stride with this one as next. Nothing is computed unless the two
        // strides are on opposite sides and the previous heel strike is not later than this one.
        if (previous.isValidDoubleSupport(this)) {
            // Computing Step Time / Step Length
            stepTime = timeHeelStrike1 - previous.timeHeelStrike1;

            // Skipped on the first pairing, so stepLength stays 0 there and the next pairing
            // computes its strideLength minus 0. Example: strideLength 1.4 with a previous
            // stepLength of 0.7 gives 0.7.
            if (!isFirstStep) {
                stepLength = strideLength - previous.stepLength;
                asymmetryParamStepLength = stepLength - previous.stepLength;
            }

            // Only a previous stride that was itself paired has a positive stepTime to compare
            // against.
            if (previous.stepTime > 0) {
                asymmetryParamStepTime = stepTime - previous.stepTime;
            }

            // Computing Single and Double Support Duration
            // :: singleSupportDuration in ms
            singleSupportDuration = previous.timeHeelStrike2 - previous.timeToeOff;
            // singleSupportDuration equals the previous stride's swing (its second heel strike
            // minus its toe off), and double support is the rest of this stride's stance. Example:
            // stance 600 and previous swing 400 give 200.
            doubleSupportDuration = stanceDuration - singleSupportDuration;

            // Computing Single and Double Support Percentage
            // :: singleSupport, doubleSupport in %
            // :: percentage define a 0-100 value
            if (strideDuration > 0) {
                // Long-over-float division. Example: swing 400 over stride 1000 gives 40, and
                // double support 200 gives 20. When strideDuration is not positive, both keep
                // their earlier values.
                singleSupportPercentage = previous.swingDuration / strideDuration * 100;
                doubleSupportPercentage = doubleSupportDuration / strideDuration * 100;
            }

            asymmetryParamStrideDuration = strideDuration - previous.strideDuration;
            asymmetryParamStrideLength = strideLength - previous.strideLength;
            asymmetryParamSingleSupportPercentage = singleSupportPercentage - previous.singleSupportPercentage;
        }
    }

    private boolean isValidDoubleSupport(DiosStride next) {
        return !(this.side.equals(next.side) || this.timeHeelStrike1 > next.timeHeelStrike1);
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public float getStrideLength() {
        return strideLength;
    }

    public float getStrideDuration() {
        return strideDuration;
    }

    public long getTimeHeelStrike1() {
        return timeHeelStrike1;
    }

    public long getTimeHeelStrike2() {
        return timeHeelStrike2;
    }

    public long getTimeToeOff() {
        return timeToeOff;
    }

    public double getVelocity() {
        return velocity;
    }

    public double getCadence() {
        return cadence;
    }

    public float getWidthMotion() {
        return widthMotion;
    }

    public long getSwingDuration() {
        return swingDuration;
    }

    public long getStanceDuration() {
        return stanceDuration;
    }

    public float getSwingPercentage() {
        return swingPercentage;
    }

    public float getStancePercentage() {
        return stancePercentage;
    }

    public boolean getHasDebug() {
        return hasDebug;
    }

    public long getDeltaT() {
        return deltaT;
    }

    public float getDebug1() {
        return debug1;
    }

    public float getDebug2() {
        return debug2;
    }

    public float getDebug3() {
        return debug3;
    }

    public float getDebug4() {
        return debug4;
    }

    public long getStepTime() {
        return stepTime;
    }

    public float getStepLength() {
        return stepLength;
    }

    public double getSingleSupportDuration() {
        return singleSupportDuration;
    }

    public double getDoubleSupportDuration() {
        return doubleSupportDuration;
    }

    public double getSingleSupportPercentage() {
        return singleSupportPercentage;
    }

    public double getDoubleSupportPercentage() {
        return doubleSupportPercentage;
    }

    public double getAsymmetryParamStrideDuration() {
        return asymmetryParamStrideDuration;
    }

    public double getAsymmetryParamStrideLength() {
        return asymmetryParamStrideLength;
    }

    public double getAsymmetryParamSingleSupportPercentage() {
        return asymmetryParamSingleSupportPercentage;
    }

    public long getAsymmetryParamStepTime() {
        return asymmetryParamStepTime;
    }

    public float getAsymmetryParamStepLength() {
        return asymmetryParamStepLength;
    }
}
