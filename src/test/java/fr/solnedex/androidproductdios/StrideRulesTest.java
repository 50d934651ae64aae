/*
 * Checks, under Robolectric, the stride rules behind the metric mode by writing little-endian
 * metric frames by hand and feeding them to the stride parsers, the frame grouper, the distance
 * manager and the post-processing manager. The frame and frames helpers build and rewind the
 * buffers, and stride builds a protocol 0 stride whose heel strikes, toe-off and length all come
 * from its arguments. Callbacks are caught by Calls proxies, whose recorded calls hold the method
 * name at index 0, so an argument sits at its position plus one.
 */
package fr.solnedex.androidproductdios;

import fr.solnedex.androidproductdios.interfaces.InterfaceDios;
import fr.solnedex.androidproductdios.managers.DistanceManager;
import fr.solnedex.androidproductdios.managers.PostProcessingManager;
import fr.solnedex.androidproductdios.models.DiosStride;
import fr.solnedex.androidproductdios.models.DiosStride0;
import fr.solnedex.androidproductdios.models.DiosStride1;
import fr.solnedex.insoleapi.Calls;
import fr.solnedex.insoleapi.endpoints.Metrics;
import fr.solnedex.insoleapi.interfaces.MetricInterface;
import fr.solnedex.insoleapi.models.MetricFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules the metric mode rests on: frame parsing into strides, metric grouping, distance and
 * post-processing.
 */
@RunWith(RobolectricTestRunner.class)
public class StrideRulesTest {

    /**
     * Each frame is 20 bytes read little-endian; the puts fill it from byte 0, and anything not
     * written stays zero.
     */
    private static ByteBuffer frame() {
        return ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static ArrayList<MetricFrame> frames(Object... idAndFrame) {
        ArrayList<MetricFrame> frames = new ArrayList<>();
        // Arguments come as id, buffer pairs, so an odd count runs past the array; rewind sets the
        // position back to 0 after the puts, so parsing starts at the first field.
        for (int i = 0; i < idAndFrame.length; i += 2) frames.add(new MetricFrame((Integer) idAndFrame[i], ((ByteBuffer) idAndFrame[i + 1]).rewind()));
        return frames;
    }

    /** Protocol 0 stride (toe-off toeOff ms after the first heel strike) on a client clock equal to the insole's. */
    private static DiosStride0 stride(String side, int hs1, int duration, int toeOff, float length) {
        // For example hs1 10000, duration 1000 and toeOff 600 give heel strikes at 10000 and 11000
        // and a toe-off at 10600, with both frames stamped 11000.
        int hs2 = hs1 + duration;
        DiosStride0 stride = new DiosStride0(frames(
                1, frame().putInt(hs2).putInt(hs1).putInt(hs2).putFloat(length).putFloat(0.1f),
                2, frame().putInt(hs2).putInt(hs1).putInt(hs2).putInt(hs1 + toeOff)), side);
        stride.updateClientTimestamp(hs2, hs2);
        return stride;
    }

    @Test
    public void stridesParseTheirFrames() {
        // Three frames all stamped 5000: stride times with length and width, gait events followed
        // by the shorts 104 and 52 read as IMU and capa frequencies, and four debug floats of
        // which the last, 3.5, is checked.
        DiosStride0 stride0 = new DiosStride0(frames(
                1, frame().putInt(5000).putInt(1000).putInt(2001).putFloat(1.1f).putFloat(-0.25f),
                2, frame().putInt(5000).putInt(3000).putInt(4200).putInt(3700).putShort((short) 104).putShort((short) 52),
                3, frame().putInt(5000).putFloat(0.5f).putFloat(1.5f).putFloat(2.5f).putFloat(3.5f)), "left");
        assertEquals(1501, stride0.getStrideTime());
        // The width is written as -0.25 and expected back as 0.25.
        assertEquals(0.25f, stride0.getWidthMotion(), 0);
        assertEquals(Arrays.asList(104, 52, true, 3.5f), Arrays.asList(stride0.getImuFrequency(), stride0.getCapaFrequency(), stride0.getHasDebug(), stride0.getDebug4()));
        // Packet times move onto the client clock; durations keep.
        assertEquals(3000 - 5000, stride0.getTimeHeelStrike1() - stride0.getClientTimestamp());
        // From frame 2: duration 4200 - 3000 = 1200, stance 3700 - 3000 = 700 and swing 4200 -
        // 3700 = 500; the percentages are expected rounded, 500 / 1200 = 41.7 to 42 and 700 / 1200
        // = 58.3 to 58.
        assertEquals(Arrays.asList(1200f, 700L, 500L, 42f, 58f), Arrays.asList(stride0.getStrideDuration(),
                stride0.getStanceDuration(), stride0.getSwingDuration(), stride0.getSwingPercentage(), stride0.getStancePercentage()));

        // Insole time 0x20398; the first heel strike's low word (0xFFB0) is from before the wrap.
        ByteBuffer capa = frame().putShort((short) 0x0398);
        for (int i = 0; i < 18; i++) capa.put((byte) i);
        // Protocol 1 carries times as 16-bit words: frame 1 starts with the low word 0x0398 and
        // high word 2, and the heel strikes and toe-off that follow are low words only.
        DiosStride1 stride1 = new DiosStride1(frames(
                1, frame().putShort((short) 0x0398).putShort((short) 2).putFloat(1.5f).putFloat(-0.2f)
                        .putShort((short) 0xFFB0).putShort((short) 0x0398).putShort((short) 0x0208).put((byte) -3).put((byte) 0x42),
                2, capa,
                15, frame().putShort((short) 0x0398).putShort((short) 0).putFloat(1f).putFloat(2f).putFloat(3f).putFloat(4f)), "right");
        assertEquals(0x20398, stride1.getTimestamp());
        // Taking hs1 0xFFB0 under high word 1 gives 0x20398 - 0x1FFB0 = 1000 ms, and the toe-off
        // 0x20208 - 0x1FFB0 = 600 ms of stance; the width -0.2 is again expected as 0.2.
        assertEquals(Arrays.asList(1000f, 600L, 1.5, 0.2f), Arrays.asList(stride1.getStrideDuration(), stride1.getStanceDuration(), stride1.getVelocity(), stride1.getWidthMotion()));
        assertEquals(Arrays.asList(-3, 2, "Weight transfer", true), Arrays.asList(stride1.getStrideElevation(), stride1.getFlag(), stride1.getFlagString(), stride1.getHasOverflow()));
        // The 18 bytes after the capa frame's 2-byte timestamp come back as 19 values, 13
        // appearing twice.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 13, 14, 15, 16, 17), stride1.getCapa());
        // Frame 15's first and last floats are expected as debug1 and debug4.
        assertEquals(Arrays.asList(true, 1f, 4f), Arrays.asList(stride1.getHasDebug(), stride1.getDebug1(), stride1.getDebug4()));
    }

    @Test
    public void lateFrameCompletesItsGroupAndAnIncompleteGroupIsAMiss() {
        Calls calls = new Calls();
        // Frame ids 1 and 2 form one group, matched by the int at offset 0 of each frame.
        Metrics metrics = new Metrics(calls.of(MetricInterface.class), true, new ArrayList<>(Arrays.asList(1, 2)), 0);
        metrics.newFrame(frame().putInt(1000).rewind(), 1);
        // A frame 1 stamped 2000 arrives before frame 2 of the 1000 group, so that group is
        // completed by a late frame after a newer group has started.
        metrics.newFrame(frame().putInt(2000).rewind(), 1);
        metrics.newFrame(frame().putInt(1000).rewind(), 2);
        List<Object[]> done = calls.all("onMetrics");
        assertEquals(1, done.size());
        // Index 1 is the first argument of onMetrics, the group in frame-id order.
        List<?> group = (List<?>) done.get(0)[1];
        assertEquals(Arrays.asList(1, 2, 1000, 0, true), Arrays.asList(((MetricFrame) group.get(0)).getFrameID(), ((MetricFrame) group.get(1)).getFrameID(),
                ((MetricFrame) group.get(1)).getFrame().getInt(0), done.get(0)[2], done.get(0)[3]));

        // The 2000 group never completes: it is reported once two newer timestamps have come.
        metrics.newFrame(frame().putInt(3000).rewind(), 1);
        assertEquals(0, calls.all("onMissMetric").size());
        // 4000 is the second timestamp newer than 2000, so the 2000 group is reported once as a
        // miss and never through onMetrics.
        metrics.newFrame(frame().putInt(4000).rewind(), 1);
        assertEquals(1, calls.all("onMissMetric").size());
        assertEquals(1, calls.all("onMetrics").size());

        // After a complete group, a late frame still completes the previous group, and an
        // incomplete previous group is a miss as soon as the next group starts.
        metrics.newFrame(frame().putInt(4000).rewind(), 2);
        // This frame 2 of 3000 comes after the 4000 group is complete and still completes 3000,
        // making onMetrics calls for 1000, 4000 and 3000.
        metrics.newFrame(frame().putInt(3000).rewind(), 2);
        assertEquals(3, calls.all("onMetrics").size());
        metrics.newFrame(frame().putInt(5000).rewind(), 1);
        metrics.newFrame(frame().putInt(6000).rewind(), 1);
        metrics.newFrame(frame().putInt(6000).rewind(), 2);
        metrics.newFrame(frame().putInt(7000).rewind(), 1);
        // The 5000 group only ever had frame 1, so it is the second miss.
        assertEquals(2, calls.all("onMissMetric").size());
    }

    @Test
    public void distanceBanksFiveMetreSegmentsAndRestartsAfterATenSecondGap() {
        DistanceManager distance = new DistanceManager();
        List<Double> totals = new ArrayList<>();
        // 1 m/s strides ending each second, then a gap of 11 s, then strides 1 s and 1.5 s apart.
        for (int hs1 : new int[]{10000, 11000, 12000, 13000, 14000, 15000, 16000, 27000, 28000, 29500}) {
            // Each stride is 1 m: the first gives 0, then each adds 1 up to 6 at 16000; across the
            // 11 s gap to 27000 the total holds at 6 through 28000, and the 1.5 s step to 29500
            // adds 1.
            totals.add(distance.newStride(stride("left", hs1, 1000, 600, 1f)));
        }
        assertEquals(Arrays.asList(0.0, 1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 6.0, 6.0, 7.0), totals);

        // A gap right after a banked segment: the pause adds no distance.
        distance.reset();
        for (int hs1 : new int[]{10000, 11000, 12000, 13000, 14000, 15000}) distance.newStride(stride("left", hs1, 1000, 600, 1f));
        // Six strides bank exactly 5 m, and after the 15 s gap to 30000 the total is still 5.
        assertEquals(5.0, distance.newStride(stride("left", 30000, 1000, 600, 1f)), 0);
    }

    @Test
    public void postProcessingOrdersStridesByToeOffAndPairsEachWithThePreviousOne() {
        Calls calls = new Calls();
        PostProcessingManager manager = new PostProcessingManager(calls.of(InterfaceDios.class));
        List<DiosStride> strides = new ArrayList<>();
        // Stride i heel-strikes at 10000 + 500 i with toe-off 600 ms later, sides alternating from
        // left, so index order is toe-off order and every step is 500 ms.
        for (int i = 0; i < 7; i++) strides.add(stride(i % 2 == 0 ? "left" : "right", 10000 + 500 * i, 1000, 600, 1.2f));
        // Strides 1 and 2 arrive swapped; five strides give no output and seven give two, so the
        // manager holds strides back before reporting them.
        for (int i : new int[]{0, 2, 1, 3, 4}) manager.newStride(strides.get(i));
        assertEquals(0, calls.all("onPostProcessedStride").size());
        manager.newStride(strides.get(5));
        manager.newStride(strides.get(6));
        assertEquals(2, calls.all("onPostProcessedStride").size());
        manager.flush();
        List<Object[]> processed = calls.all("onPostProcessedStride");
        // After the flush all seven have come out in index order, the swap undone.
        for (int i = 0; i < 7; i++) assertEquals(strides.get(i), processed.get(i)[1]);

        DiosStride first = strides.get(1), second = strides.get(2);
        // Stride 1 pairs with stride 0: 200 ms of double support is 20 % of the 1000 ms stride and
        // 40 % single support is 400 ms; its step length is expected as 0 while stride 2's is 1.2.
        assertEquals(Arrays.asList(500L, 0f, 200.0, 40.0, 20.0), Arrays.asList(first.getStepTime(), first.getStepLength(),
                first.getDoubleSupportDuration(), first.getSingleSupportPercentage(), first.getDoubleSupportPercentage()));
        // Equal 500 ms steps give a step-time asymmetry of 0.
        assertEquals(Arrays.asList(500L, 1.2f, 0L), Arrays.asList(second.getStepTime(), second.getStepLength(), second.getAsymmetryParamStepTime()));

        // A flush ends the sequence: the next stride has no previous one.
        DiosStride next = stride("right", 14000, 1000, 600, 1.2f);
        // Coming after a flush, this stride has no previous one, so its step time stays 0.
        manager.newStride(next);
        manager.flush();
        assertEquals(0L, next.getStepTime());
    }
}
