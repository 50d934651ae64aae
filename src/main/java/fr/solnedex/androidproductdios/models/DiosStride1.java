/*
 * Builds one stride record from a set of metric frames. The constructor routes each frame by its
 * ID to a parser that reads fixed-layout fields into this object or its superclass, then calls
 * computeMetrics once every frame has been handled. The stride frame carries two 16-bit high words
 * that rebuild full event times from 16-bit values, and a byte that packs a 4-bit flag code with
 * an overflow bit. Capacitive and COP frames append byte values to lists, and getHashMap merges
 * all of these with the superclass map.
 */
package fr.solnedex.androidproductdios.models;

import fr.solnedex.androidproductdios.utils.StrideFlags;
import fr.solnedex.insoleapi.models.MetricFrame;
import fr.solnedex.insoleapi.utils.FrameParser;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

public class DiosStride1 extends DiosStride {

    /**
     * Filled from frame ID 2, which holds 18 bytes with the 14th duplicated, so one frame gives 19
     * entries; further ID-2 frames append rather than replace.
     */
    private ArrayList<Integer> capa = new ArrayList<>();
    private ArrayList<Integer> cop = new ArrayList<>();
    private int strideElevation;
    private int mFlag;
    private boolean mHasOverflow;

    public DiosStride1(ArrayList<MetricFrame> frames, String side) {
        super(side, 1);
        // Frames with any other ID are ignored, and a repeated ID is parsed again, overwriting the
        // stride fields or appending to capa and cop.
        for (MetricFrame metricFrame : frames) {
            if (metricFrame.getFrameID() == 1) {
                this.setMstride(metricFrame.getFrame());
            } else if (metricFrame.getFrameID() == 2) {
                this.setMcapa(metricFrame.getFrame());
            } else if (metricFrame.getFrameID() == 3) {
                this.setMcop(metricFrame.getFrame());
            } else if (metricFrame.getFrameID() == 15) {
                hasDebug = true;
                super.setMdebug(metricFrame.getFrame());
            }

        }
        computeMetrics();
    }

    /**
     * Picks the upper 16 bits for a time: when mid exceeds high1 the time belongs to the word
     * before high2. Example: high1=5, high2=6, mid=7 gives 5, while mid=3 gives 6.
     */
    private int formatHigh(int mid, int high1, int high2) {
        if (mid > high1)
            return high2 - 1;
        return high2;
    }

    /**
     * Keeps the low nibble, 0 to 15; a byte of 0x43 gives 3, matching StrideFlags.INACTIVITY, and
     * also sets the overflow bit.
     */
    private int retrieveFlag(int flag) {
        return flag & 0xF;
    }

    private boolean retrieveHasOverflow(int overflow) {
        return (overflow & 0x40) != 0;
    }

    private int retrieveMetricTimestamp(ByteBuffer buffer, int high1, int high2) {
        int mid = FrameParser.getUint16(buffer);
        int high = formatHigh(mid, high1, high2);
        return FrameParser.mergeUint16(high, mid);
    }

    private void setMstride(ByteBuffer buffer) {
        buffer = FrameParser.setEndianness(buffer);
        this.timestamp = FrameParser.getTimestamp(buffer);
        // Rewinding makes high1 and high2 the same leading bytes that getTimestamp just read;
        // every field after them must be read in exactly this order.
        buffer.rewind();
        buffer = FrameParser.setEndianness(buffer);
        int high1 = FrameParser.getUint16(buffer);
        int high2 = FrameParser.getUint16(buffer);
        this.strideLength = FrameParser.getFloat(buffer);
        this.widthMotion = Math.abs(FrameParser.getFloat(buffer));
        this.timeHeelStrike1 = retrieveMetricTimestamp(buffer, high1, high2);
        this.timeHeelStrike2 = retrieveMetricTimestamp(buffer, high1, high2);
        this.timeToeOff = retrieveMetricTimestamp(buffer, high1, high2);
        // Read as a signed byte, unlike the unsigned flag byte that follows.
        this.strideElevation = FrameParser.getInt8(buffer);
        int flag = FrameParser.getUint8(buffer);
        this.mFlag = retrieveFlag(flag);
        this.mHasOverflow = retrieveHasOverflow(flag);
    }

    private void setMcapa(ByteBuffer buffer) {
        buffer = FrameParser.setEndianness(buffer);
        // skip the leading 16-bit field
        FrameParser.getUint16(buffer);
        for (int i = 0; i < 18; i++) {
            capa.add(FrameParser.getUint8(buffer));
            if (i == 13) {
                capa.add(capa.get(i));
            }
        }
    }

    private void setMcop(ByteBuffer buffer) {
        buffer = FrameParser.setEndianness(buffer);
        // skip the leading 16-bit field
        FrameParser.getUint16(buffer);
        for (int i = 0; i < 16; i++) {
            cop.add(FrameParser.getUint8(buffer));
        }
    }

    public int getStrideElevation() {
        return strideElevation;
    }

    public int getFlag() {
        return mFlag;
    }

    public String getFlagString() {
        return StrideFlags.getFlagString(mFlag);
    }

    public boolean getHasOverflow() {
        return mHasOverflow;
    }

    public ArrayList<Integer> getCapa() {
        return capa;
    }

    public ArrayList<Integer> getCop() {
        return cop;
    }

    @Override
    public HashMap<String, Object> getHashMap() {
        // Superclass entries are added last, so on a shared key they replace the values put here;
        // the lists go in by reference.
        HashMap<String, Object> temp = new HashMap<String, Object>() {{
            put("strideElevation", strideElevation);
            put("flag", mFlag);
            put("capa", capa);
            put("cop", cop);
            put("overflow", mHasOverflow);
        }};
        temp.putAll(super.getHashMap());
        return temp;
    }
}
