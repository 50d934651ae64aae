package fr.solnedex.androidproductdios.datastream;

import fr.solnedex.androidproductdios.models.DiosStride0;
import fr.solnedex.androidproductdios.models.DiosStride1;
import fr.solnedex.insoleapi.models.MetricFrame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Test helper: strides built from the metric frames an insole sends. Times are in ms of the insole
 * clock; a stride lasts heelStrike2 - heelStrike1.
 */
public class Strides {

    /** Protocol 0: frame 1 (timestamp 5000, times, length), frame 2 (gait events). */
    public static DiosStride0 stride0(String side, float length, int heelStrike1, int toeOff, int heelStrike2) {
        ByteBuffer m1 = le(20).putInt(5000).putInt(heelStrike1).putInt(heelStrike2).putFloat(length).putFloat(-0.1f);
        ByteBuffer m2 = le(20).putInt(0).putInt(heelStrike1).putInt(heelStrike2).putInt(toeOff)
                .putShort((short) 100).putShort((short) 50);
        return new DiosStride0(new ArrayList<>(Arrays.asList(frame(1, m1), frame(2, m2))), side);
    }

    /** Protocol 1: frame 1 (stride with flag), frame 2 (18 capa bytes 1..18), frame 3 (16 cop bytes 101..116). */
    public static DiosStride1 stride1(String side, float length, int heelStrike1, int toeOff, int heelStrike2, int flag) {
        // A first word of 0xFFFF keeps every time's high word at the second word, 0.
        ByteBuffer stride = le(20).putShort((short) 0xFFFF).putShort((short) 0).putFloat(length).putFloat(0.1f)
                .putShort((short) heelStrike1).putShort((short) heelStrike2).putShort((short) toeOff)
                .put((byte) 5).put((byte) flag);
        ByteBuffer capa = le(20).putShort((short) 0);
        for (int i = 1; i <= 18; i++) capa.put((byte) i);
        ByteBuffer cop = le(18).putShort((short) 0);
        for (int i = 101; i <= 116; i++) cop.put((byte) i);
        return new DiosStride1(new ArrayList<>(Arrays.asList(frame(1, stride), frame(2, capa), frame(3, cop))), side);
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static MetricFrame frame(int id, ByteBuffer buffer) {
        buffer.rewind();
        return new MetricFrame(id, buffer);
    }
}
