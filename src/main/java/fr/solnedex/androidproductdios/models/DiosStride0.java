/*
 * Builds a protocol 0 stride from its metric frames. Frame ID 1 gives timestamp, stride bounds,
 * length and width motion; ID 2 gives heel strike, toe off and frequency values; ID 3 gives debug
 * floats; other IDs are ignored. computeMetrics runs once after all frames are read, so frame
 * order does not matter. A missing frame leaves the fields it would fill at their defaults, and a
 * repeated ID overwrites earlier values.
 */
package fr.solnedex.androidproductdios.models;

import fr.solnedex.insoleapi.models.MetricFrame;
import fr.solnedex.insoleapi.utils.FrameParser;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

public class DiosStride0 extends DiosStride {

    private long startStrideTime;
    private long endStrideTime;
    private long strideTime = 0;
    private int imuFrequency;
    private int capaFrequency;

    public DiosStride0(ArrayList<MetricFrame> metricFrames, String side) {
        super(side, 0);
        for (MetricFrame frame : metricFrames) {
            if (frame.getFrameID() == 1) {
                setM1(frame.getFrame());
            } else if (frame.getFrameID() == 2) {
                setM2(frame.getFrame());
            } else if (frame.getFrameID() == 3) {
                // Set before reading so that getHashMap includes the debug floats and both
                // frequencies.
                super.hasDebug = true;
                super.setMdebug(frame.getFrame());
            }
        }
        computeMetrics();
    }

    @Override
    public HashMap<String, Object> getHashMap() {
        HashMap<String, Object> map = new HashMap<String, Object>() {{
            put("startStrideTime", startStrideTime);
            put("endStrideTime", endStrideTime);
            put("strideTime", strideTime);
            if (hasDebug) {
                put("imuFrequency", imuFrequency);
                put("capaFrequency", capaFrequency);
            }
        }};
        map.putAll(super.getHashMap());
        return map;
    }

    private void setM1(ByteBuffer data) {
        data = FrameParser.setEndianness(data);
        this.timestamp = FrameParser.getTimestamp(data);
        startStrideTime = FrameParser.getUint32(data);
        endStrideTime = FrameParser.getUint32(data);
        strideLength = FrameParser.getFloat(data);
        // Stored as an absolute value, so the sign from the frame is dropped.
        widthMotion = Math.abs(FrameParser.getFloat(data));
    }

    private void setM2(ByteBuffer data) {
        data = FrameParser.setEndianness(data);
        // skip the flags field
        FrameParser.getUint32(data);
        timeHeelStrike1 = FrameParser.getUint32(data);
        timeHeelStrike2 = FrameParser.getUint32(data);
        timeToeOff = FrameParser.getUint32(data);
        imuFrequency = FrameParser.getUint16(data);
        capaFrequency = FrameParser.getUint16(data);
    }

    @Override
    public void computeMetrics() {
        // Midpoint of the stride bounds. Example: bounds 1000 and 2001 give round(500.5) = 501 and
        // strideTime 1501. This also runs from updateClientTimestamp, where recomputing it yields
        // the same value.
        strideTime = startStrideTime + Math.round(0.5f * (endStrideTime - startStrideTime));
        super.computeMetrics();
    }

    public int getImuFrequency() {
        return imuFrequency;
    }

    public int getCapaFrequency() {
        return capaFrequency;
    }

    public long getStartStrideTime() {
        return startStrideTime;
    }

    public long getEndStrideTime() {
        return endStrideTime;
    }

    public long getStrideTime() {
        return strideTime;
    }
}
