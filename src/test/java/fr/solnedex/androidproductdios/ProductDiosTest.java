/*
 * Runs ProductDios against InsoleStandIn objects and records every callback through Calls, which
 * implements an interface and lets calls be awaited or listed by name. The metric test scans a
 * protocol 0 insole, connects it, sends strides and checks built strides, distances,
 * post-processing and reconnection. The protocol 1 test checks timing across a clock wrap, and the
 * dual test checks that frames reach the caller's interfaces. The synchro test wires two insoles
 * to a SynchroWrapper through callback lambdas, then checks batching, acknowledgement order and
 * the time-ordered merge of 500 downloaded strides.
 */
package fr.solnedex.androidproductdios;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import fr.solnedex.androidproductdios.interfaces.InterfaceDios;
import fr.solnedex.androidproductdios.models.DiosStride;
import fr.solnedex.androidproductdios.models.DiosStride0;
import fr.solnedex.androidproductdios.models.DiosStride1;
import fr.solnedex.androidproductdios.utils.SynchroWrapper;
import fr.solnedex.insoleapi.Calls;
import fr.solnedex.insoleapi.endpoints.Endpoint;
import fr.solnedex.insoleapi.endpoints.MetricImuCapa;
import fr.solnedex.insoleapi.endpoints.requests.Synchro;
import fr.solnedex.insoleapi.interfaces.CapaInterface;
import fr.solnedex.insoleapi.interfaces.ImuInterface;
import fr.solnedex.insoleapi.interfaces.InsoleInfoInterface;
import fr.solnedex.insoleapi.interfaces.MetricInterface;
import fr.solnedex.insoleapi.models.Insole;
import fr.solnedex.insolestandin.InsoleStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Metric and dual modes (L1, L2) and the synchro download through ProductDios, with stand-in
 * insoles.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductDiosTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * info records InsoleInfoInterface calls such as onReady and onDisconnect; dios records
     * InterfaceDios calls such as onStride.
     */
    private final Calls info = new Calls();
    private final Calls dios = new Calls();

    @Test
    public void metricModeTurnsFramesIntoStridesDistanceAndPostProcessedStrides() throws Exception {
        // Reading the scan check below: mac, number 12, size 42, left, protocol 0, battery 80.
        InsoleStandIn standIn = new InsoleStandIn("D0:00:00:00:00:01", 12, 42, false, 0, 80);
        Insole insole = Calls.scan(standIn).get(0);
        assertEquals(Arrays.asList(12, 42, "left", 0, 80),
                Arrays.asList(insole.getNumber(), insole.getSize(), insole.getSide(), insole.getProtocolVersion(), insole.getBatteryScanInfo()));
        ProductDios productDios = new ProductDios(dios.of(InterfaceDios.class));
        productDios.connect(context, insole, info.of(InsoleInfoInterface.class), true, false, false);
        // await returns the calls recorded under the name once the given count has been reached.
        assertEquals(1, info.await("onReady", 1).size());

        standIn.sendStrides(7, 1.2f, 1000);
        List<Object[]> strides = dios.await("onStride", 7);
        assertEquals(7, strides.size());
        // In recorded calls element 0 is the method name (see the onSynchroProgress check), so the
        // stride argument sits at index 1.
        DiosStride0 stride = (DiosStride0) strides.get(6)[1];
        assertEquals(1.2f, stride.getStrideLength(), 0);
        assertEquals(0.05f, stride.getWidthMotion(), 1e-6);
        assertEquals(1000f, stride.getStrideDuration(), 0);
        // 1.2 m over 1.0 s gives 1.2 m/s; 60000 / 1000 times 2 steps gives 120 per minute.
        assertEquals(1.2, stride.getVelocity(), 1e-6);
        assertEquals(120.0, stride.getCadence(), 0);
        assertEquals(40f, stride.getSwingPercentage(), 0);
        assertTrue(stride.getHasDebug());
        assertEquals(7, dios.all("onDistance").size());
        // Post-processing holds five strides back until flushed.
        assertEquals(2, dios.all("onPostProcessedStride").size());
        productDios.flushManagers();
        assertEquals(7, dios.all("onPostProcessedStride").size());

        // A dropped link is reported, and the insole connects again by itself.
        standIn.disconnect();
        // A second onReady shows that the insole connected again after the drop.
        assertEquals(2, info.await("onReady", 2).size());
        assertEquals(1, info.all("onDisconnect").size());
        insole.disconnect();
    }

    @Test
    public void protocol1StridesKeepTheirTimesAcrossThe16BitClockWrap() throws Exception {
        InsoleStandIn standIn = new InsoleStandIn("D0:00:00:00:00:02", 13, 42, true, 1, 80);
        Insole insole = Calls.scan(standIn).get(0);
        new ProductDios(dios.of(InterfaceDios.class)).connect(context, insole, info.of(InsoleInfoInterface.class), false, false, false);
        assertEquals(1, info.await("onReady", 1).size());

        // The insole clock starts at 100 s: its low 16 bits wrap during the 32nd stride.
        standIn.sendStrides(35, 1.3f, 1000);
        List<Object[]> strides = dios.await("onStride", 35);
        assertEquals(35, strides.size());
        for (Object[] call : strides) {
            DiosStride1 stride = (DiosStride1) call[1];
            assertEquals(1000f, stride.getStrideDuration(), 0);
            assertEquals(600, stride.getStanceDuration());
            assertEquals(1.3, stride.getVelocity(), 1e-6);
            // Each stride holds 19 capa values, with entries 13 and 14 equal, and 16 cop points.
            assertEquals(19, stride.getCapa().size());
            assertEquals(stride.getCapa().get(13), stride.getCapa().get(14));
            assertEquals(16, stride.getCop().size());
        }
        // Default-flagged strides all count toward the distance.
        assertEquals(35, dios.all("onDistance").size());
        insole.disconnect();
    }

    @Test
    public void dualModeDeliversImuCapaAndMetricFramesTogether() throws Exception {
        InsoleStandIn standIn = new InsoleStandIn("D0:00:00:00:00:03", 3, 44, true, 1, 70);
        Insole insole = Calls.scan(standIn).get(0);
        Calls data = new Calls();
        new ProductDios(dios.of(InterfaceDios.class)).connectDualMode(context, insole, data.of(MetricInterface.class),
                data.of(CapaInterface.class), data.of(ImuInterface.class), info.of(InsoleInfoInterface.class), true, false, false);
        assertEquals(1, info.await("onReady", 1).size());

        // Three IMU and capa frames go first, then two strides.
        standIn.sendImuCapa(3);
        standIn.sendStrides(2, 1.4f, 1100);
        assertEquals(3, data.await("onCapaFrame", 3).size());
        assertEquals(3, data.all("onImuFrame").size());
        List<Object[]> metrics = data.await("onMetrics", 2);
        assertEquals(2, metrics.size());
        // The second onMetrics call carries a four-element list, then 1 and true.
        assertEquals(Arrays.asList(4, 1, true), Arrays.asList(((List<?>) metrics.get(1)[1]).size(), metrics.get(1)[2], metrics.get(1)[3]));
        // The caller's metric interface gets the frames: ProductDios builds no stride in this mode.
        assertEquals(0, dios.all("onStride").size());
        // Its subscription list starts with IMU and capa; frame ids still follow the metric ones.
        MetricImuCapa dual = new MetricImuCapa(null, true, new ArrayList<>(Arrays.asList(1, 2, 3, 15)), 1, Endpoint.CONNECTION_MODE.METRICS);
        assertEquals(15, dual.getFrameID(new BluetoothGattCharacteristic(UUID.fromString("1032ab0f-98ba-dcfe-efcd-ab8967452301"), 0, 0)));
        insole.disconnect();
    }

    @Test
    public void synchroDownloadsBothSidesInBatchesAndPostProcessesThemInTimeOrder() throws Exception {
        InsoleStandIn leftIn = new InsoleStandIn("D0:00:00:00:00:05", 5, 40, false, 0, 80);
        InsoleStandIn rightIn = new InsoleStandIn("D0:00:00:00:00:06", 6, 40, true, 0, 80);
        // Left stores 260 strides of 1000 ms and right 240 of 400 ms, so the sides cover different
        // time spans.
        leftIn.storeStrides(260, 1.2f, 1000);
        rightIn.storeStrides(240, 0.6f, 400);
        final List<Insole> pair = Calls.scan(leftIn, rightIn);
        // Sorting on isRightSide puts left first, matching the lambdas' pair.get(right ? 1 : 0).
        pair.sort(Comparator.comparing(Insole::isRightSide));
        // An array slot lets the lambdas reach a wrapper that is created only after they are.
        final SynchroWrapper[] wrapper = new SynchroWrapper[1];
        // The app's glue (its Insoles and RecordActivity) between the insoles and the wrapper.
        Calls info = new Calls((name, args) -> {
            // A call counts as right only when its last argument is Boolean true; every other call
            // counts as left.
            boolean right = args != null && args.length > 0 && Boolean.TRUE.equals(args[args.length - 1]);
            Synchro synchro = pair.get(right ? 1 : 0).getRequestHandler().getHandlerSynchro();
            if (name.equals("onSynchroBatchDone")) {
                // The batch is accepted when the wrapper's count for the side equals the insole's
                // reported count (a Long); otherwise that side is flushed from the wrapper and
                // batchKO goes to its synchro handler.
                if (wrapper[0].getNbStridesCurrentBatch(right) == (long) args[0]) wrapper[0].onBatchReady(right);
                else {
                    wrapper[0].flush(right);
                    synchro.batchKO();
                }
            } else if (name.equals("onSynchroAllStridesReceived")) wrapper[0].onSideSynchroFinished(right);
            else if (name.equals("onSynchroFlush")) wrapper[0].flush(right);
        });
        Calls dios = new Calls((name, args) -> {
            if (!name.equals("onStride")) return;
            DiosStride stride = (DiosStride) args[0];
            Synchro synchro = pair.get(stride.isRightSide() ? 1 : 0).getRequestHandler().getHandlerSynchro();
            // Stride times move to client time using the synchro handler's insole and client
            // timestamps.
            stride.updateClientTimestamp(synchro.getInsoleSynchroTimestamp(), synchro.getClientSynchroTimestamp());
            wrapper[0].newDiosStrides(stride);
            // Reports the side's running count to the synchro handler after each stride.
            synchro.strideReceived(wrapper[0].getNbStridesCurrentBatch(stride.isRightSide()));
        });
        ProductDios productDios = new ProductDios(dios.of(InterfaceDios.class));
        for (Insole insole : pair) productDios.connect(context, insole, info.of(InsoleInfoInterface.class), false, false, false);
        assertEquals(2, info.await("onReady", 2).size());

        productDios.setManagersDisabled(true);
        wrapper[0] = new SynchroWrapper(productDios, pair.get(0).getRequestHandler().getHandlerSynchro(), pair.get(1).getRequestHandler().getHandlerSynchro());
        for (Insole insole : pair) insole.startSynchroProcess();
        assertEquals(2, info.await("onSynchroDone", 2).size());
        // Managers stay disabled during the download and are flushed only after both sides report
        // onSynchroDone.
        productDios.flushManagers();

        // Batches of 200 strides at most: left 200 then 60, right 200 then 40; none failed.
        assertEquals(4, info.all("onSynchroBatchDone").size());
        assertTrue(info.awaitCall("onSynchroBatchDone", 60L, false) && info.awaitCall("onSynchroBatchDone", 40L, true));
        // After the first merge the right side keeps over 100 recent strides: it is acknowledged
        // only after the left side's next batch.
        assertEquals(Arrays.asList("onSynchroProgress", 77, false), Arrays.asList(info.all("onSynchroProgress").get(0)));
        // No onSynchroFlush call means the glue never rejected a batch.
        assertEquals(0, info.all("onSynchroFlush").size());
        List<Object[]> processed = dios.all("onPostProcessedStride");
        assertEquals(500, processed.size());
        int right = 0;
        for (int i = 0; i < processed.size(); i++) {
            DiosStride stride = (DiosStride) processed.get(i)[1];
            if (stride.isRightSide()) right++;
            // Toe-off times never decrease across the merged output of both sides.
            if (i > 0) assertTrue(stride.getTimeToeOff() >= ((DiosStride) processed.get(i - 1)[1]).getTimeToeOff());
        }
        // 240 right strides, so the other 260 are left.
        assertEquals(240, right);

        // A second synchro takes new timestamp samples.
        long secondStart = System.currentTimeMillis();
        pair.get(0).startSynchroProcess();
        // The third onSynchroAllStridesReceived call is this second left synchro, after one per
        // side from the first.
        info.await("onSynchroAllStridesReceived", 3);
        assertTrue(pair.get(0).getRequestHandler().getHandlerSynchro().getClientSynchroTimestamp() >= secondStart);
    }
}
