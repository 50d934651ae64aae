/*
 * Drives Insole's public connect and request calls against InsoleStandIn devices under Robolectric
 * and checks the callbacks that each mode and request produces. Each insole test scans one
 * InsoleStandIn to get its Insole and connects it in one mode with recorders from Calls. It then
 * waits for onReady, makes the device send data or issues requests, and compares the recorded
 * arguments. A recorded entry holds the callback name first and then its arguments, so argument
 * indices start at 1. One test works ScanManager alone on the main looper's virtual clock.
 */
package fr.solnedex.insoleapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Looper;

import fr.solnedex.insoleapi.interfaces.CapaInterface;
import fr.solnedex.insoleapi.interfaces.ImuInterface;
import fr.solnedex.insoleapi.interfaces.InsoleInfoInterface;
import fr.solnedex.insoleapi.interfaces.MetricInterface;
import fr.solnedex.insoleapi.managers.ScanManager;
import fr.solnedex.insoleapi.models.Insole;
import fr.solnedex.insolestandin.InsoleStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The insole modes and requests (L3 to L6) through Insole's public calls, with stand-in insoles.
 */
@RunWith(RobolectricTestRunner.class)
public class InsoleTest {
    /**
     * JUnit builds a new InsoleTest for each test, so info starts empty in each one and the
     * onReady counts of 1 hold; the count of 2 in the charge test comes from two connects on the
     * same recorder.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final Calls info = new Calls();

    @Test
    public void rawModeMergesCapaAndImuFramesAndReportsFrequencies() throws Exception {
        InsoleStandIn standIn = new InsoleStandIn("C0:00:00:00:00:01", 7, 38, true, 0, 90);
        Insole insole = Calls.scan(standIn).get(0);
        Calls data = new Calls();
        // Capacitive and IMU frames go to the separate recorder data, so their counts are not
        // mixed with the info callbacks.
        insole.connectImuCapa(context, data.of(CapaInterface.class), data.of(ImuInterface.class), info.of(InsoleInfoInterface.class), false, false);
        assertEquals(1, info.await("onReady", 1).size());

        standIn.sendImuCapa(5);
        List<Object[]> capa = data.await("onCapaFrame", 5);
        assertEquals(5, capa.size());
        // Index 4 is the fifth frame, and index 2 is the second callback argument, the sensor
        // array.
        int[] sensors = (int[]) capa.get(4)[2];
        assertArrayEquals(new int[]{4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 16, 17, 18}, sensors);
        Object[] imu = data.await("onImuFrame", 5).get(4);
        // The fifth IMU frame shares its first argument with the fifth capacitive frame, so the
        // two streams are paired frame by frame.
        assertEquals(capa.get(4)[1], imu[1]);
        assertArrayEquals(new int[]{0, 0, 2048}, (int[]) imu[2]);
        assertArrayEquals(new int[]{10, -10, 0}, (int[]) imu[3]);
        // The three trailing IMU arguments are compared as one list, so a mismatch shows all three
        // together.
        assertEquals(Arrays.asList(16, 500, true), Arrays.asList(imu[4], imu[5], imu[6]));
        assertTrue(data.awaitCall("onCapaFrequency", 5, true));
        assertTrue(data.awaitCall("onImuFrequency", 5, true));
        insole.disconnect();
    }

    @Test
    public void chargeModeReportsChargerRegistersAndBattery() throws Exception {
        InsoleStandIn standIn = new InsoleStandIn("C0:00:00:00:00:02", 8, 39, false, 0, 30);
        Insole insole = Calls.scan(standIn).get(0);
        insole.connectCharge(context, info.of(InsoleInfoInterface.class), false, false);
        assertEquals(1, info.await("onReady", 1).size());

        assertTrue(info.awaitCall("onBQ", new int[]{0x40, 0, 0x80, 0x10, 0x1a, 0x8c, 0x2a, 0x7c, 0x68, 0x0a, 0x52, 0x02}, false));
        // A low state of charge (<= 25) gives a level estimated from the voltage: 3.7 V is 56 %.
        standIn.sendBattery(20, 3700, 20);
        assertTrue(info.awaitCall("onBattery", 20, 56, 3.7f, 20, false));

        // Connecting again, as a mode switch does, closes the earlier link.
        BluetoothGatt first = ReflectionHelpers.getField(insole, "bluetoothGatt");
        // The handle is read before this second connect because afterwards the field may hold the
        // new link.
        insole.connectCharge(context, info.of(InsoleInfoInterface.class), false, false);
        assertEquals(2, info.await("onReady", 2).size());
        assertTrue(shadowOf(first).isClosed());
        insole.disconnect();
    }

    @Test
    public void aRestartedScanRunsItsWholePeriod() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Calls scan = new Calls();
        ScanManager scanManager = new ScanManager(context, scan.of(ScanManager.ScanInterface.class));
        scanManager.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        scanManager.start();
        // With counts of one right after the restart, still one ten seconds later and two twenty
        // seconds after it, the restarted scan ends between 10 and 20 seconds after the second
        // start(). Its period is therefore timed from the restart, not from the first start.
        assertEquals(1, scan.all("onStop").size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, scan.all("onStop").size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(2, scan.all("onStop").size());
    }

    @Test
    public void rawFrequenciesModeReportsTheFramesCountedByTheInsole() throws Exception {
        InsoleStandIn standIn = new InsoleStandIn("C0:00:00:00:00:03", 9, 40, true, 0, 60);
        Insole insole = Calls.scan(standIn).get(0);
        insole.connectRawFrequencies(context, info.of(InsoleInfoInterface.class), false, false);
        assertEquals(1, info.await("onReady", 1).size());

        standIn.sendImuCapa(30);
        // Thirty frames were sent and both reported counts are 30, so each count matches the
        // frames the device sent in this mode.
        assertTrue(info.awaitCall("onRawFrequencies", 30L, 30L, true));
        insole.disconnect();
    }

    @Test
    public void requestsAreAnsweredThroughTheInfoInterface() throws Exception {
        InsoleStandIn standIn = new InsoleStandIn("C0:00:00:00:00:04", 10, 41, false, 0, 80);
        Insole insole = Calls.scan(standIn).get(0);
        insole.connectMetric(context, new Calls().of(MetricInterface.class), info.of(InsoleInfoInterface.class), true, new ArrayList<>(Arrays.asList(1, 2)), false);
        assertEquals(1, info.await("onReady", 1).size());

        // Versions are asked for as soon as the insole is ready.
        assertEquals(Arrays.asList("onVersions", "1.4.12", "2.0.1", "3.1.0", 2, "R", "0x1A2B3C4D", 0, 0, false),
                Arrays.asList(info.await("onVersions", 1).get(0)));
        // hasVersions turns true once the versions answer above has come in.
        assertTrue(insole.hasVersions());
        insole.requestImuConfig();
        assertTrue(info.awaitCall("onImuConfig", "accelero gyro", "104Hz", "16g", "500dps", false));
        insole.requestPowerMode();
        assertTrue(info.awaitCall("onPowerMode", 1, false));
        insole.getBattery();
        // At a state of charge of 80, which is above 25, the level stays 80 instead of the voltage
        // estimate.
        assertTrue(info.awaitCall("onBattery", 80, 80, 3.9f, 80, false));
        assertTrue(info.awaitCall("onRSSI", -60, false));
        insole.calibrate();
        assertTrue(info.awaitCall("onCalibration", false));
        insole.initAlgo();
        assertTrue(info.awaitCall("onInitAlgo", false));
        insole.requestClearFMEM();
        assertTrue(info.awaitCall("onFMEMCleared", false, 0));
        insole.deepSleep();
        // deepSleep ends the link from the insole's side; this is reported as onDisconnect, after
        // which isReady is false.
        assertTrue(info.awaitCall("onDisconnect", false));
        assertFalse(insole.isReady());
        insole.disconnect();
    }
}
