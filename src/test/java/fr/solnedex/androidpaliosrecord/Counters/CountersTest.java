/*
 * Checks Counters: it fills per-side stride, miss, IMU and capa counters plus the sideless total,
 * then compares the map built for upload and checks that reset zeroes everything.
 */
package fr.solnedex.androidpaliosrecord.Counters;

import org.junit.Test;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The counters uploaded at a record's stop: per side (true = right), only those above zero, never
 * the total; reset clears them all.
 */
public class CountersTest {

    @Test
    public void mapHoldsNonZeroSideCountersOnlyAndResetClearsThem() {
        Counters counters = new Counters();
        counters.getStrideCounter(true).inc();
        counters.getStrideCounter(false).inc();
        counters.getStrideCounter(false).inc();
        counters.getMetricMissCounter(true).inc();
        counters.getImuCounter(false).inc();
        counters.getCapaCounter(true).inc();
        // The sideless getStrideCounter is the total, and incrementing it adds no key to the map.
        counters.getStrideCounter().inc();

        // Keys read counter, then Right or Left, then the kind; the metric miss counter appears as
        // MissStride, and the zero right IMU and left capa counters are absent.
        HashMap<String, Object> expected = new HashMap<>();
        expected.put("counterRightStride", 1);
        expected.put("counterLeftStride", 2);
        expected.put("counterRightMissStride", 1);
        expected.put("counterLeftIMU", 1);
        expected.put("counterRightCapa", 1);
        assertEquals(expected, counters.getCounterHashMap());

        counters.reset();
        assertTrue(counters.getCounterHashMap().isEmpty());
        // reset zeroes the total as well as the side counters.
        assertEquals(0, counters.getStrideCounter().getValue());
    }
}
