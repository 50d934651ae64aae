/*
 * Robolectric tests of the insole panel on Home after a record screen has been opened and left
 * through InsoleFlow. They check the connected insoles' names and battery icons, and that a
 * refused storage permission keeps the 6 minutes record type from opening its screen. They also
 * cover three ways the pair is dropped: the disconnect button, five idle minutes on Home, and
 * Bluetooth being off when a record type is chosen. Once the pair is dropped, the Insoles
 * singleton holds no insole and a record type leads back to ScanAndCalibrateActivity.
 */
package fr.solnedex.androidlokara.fragments;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import fr.solnedex.androidinsolebattery.R.drawable;
import fr.solnedex.androidlokara.R;
import fr.solnedex.androidlokara.activities.InsoleFlow;
import fr.solnedex.androidlokara.activities.RecordActivity;
import fr.solnedex.androidlokara.activities.ScanAndCalibrateActivity;
import fr.solnedex.androidlokara.utils.Insoles;
import fr.solnedex.insolestandin.InsoleStandIn;

import java.util.List;

import static fr.solnedex.androidlokara.activities.InsoleFlow.click;
import static fr.solnedex.androidlokara.activities.InsoleFlow.find;
import static fr.solnedex.androidlokara.activities.InsoleFlow.idle;
import static fr.solnedex.androidlokara.activities.InsoleFlow.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J15 Insoles on Home: the connected insoles, their disconnection by the user, by inactivity and
 * with Bluetooth off.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordTypesFragmentTest {
    private InsoleFlow flow;

    @Before
    public void setUp() {
        flow = new InsoleFlow();
    }

    /**
     * Returns the resource id that the last insolebatteryapi_battery image under the container was
     * created from, for comparison with the battery drawables.
     */
    private static int batteryIcon(Activity activity, int container) {
        List<View> icons = find(activity.findViewById(container), fr.solnedex.androidinsolebattery.R.id.insolebatteryapi_battery);
        return shadowOf(((ImageView) icons.get(icons.size() - 1)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Connects and calibrates the insoles, opens the record screen and goes back Home.
     */
    private void recordScreenAndBack(InsoleStandIn... insoles) throws Exception {
        flow.backHome(flow.record(R.id.button_examination, insoles));
    }

    @Test
    public void homeShowsConnectedInsolesWithBatteryUntilDisconnectDropsThem() throws Exception {
        InsoleStandIn left = flow.insole(1, false);
        InsoleStandIn right = flow.insole(2, true);
        ActivityController<RecordActivity> record = flow.record(R.id.button_examination, left, right);
        // Battery readings are sent while the record screen is open, and idling delivers them
        // before going Home. Left, sent 55, must show the 60 icon; right, sent 15, must show the
        // 20 icon.
        left.sendBattery(55, 3900, 55);
        right.sendBattery(15, 3500, 15);
        idle();
        flow.backHome(record);

        Activity home = flow.main.get();
        // Each name ends with the device number, the size and a side letter.
        assertEquals("SolneDex 1 40L", ((TextView) home.findViewById(R.id.left_insole_name)).getText().toString());
        assertEquals("SolneDex 2 40R", ((TextView) home.findViewById(R.id.right_insole_name)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.right_insole_battery).getVisibility());
        assertEquals(drawable.ic_battery_60_black_24dp, batteryIcon(home, R.id.left_insole_battery));
        assertEquals(drawable.ic_battery_20_black_24dp, batteryIcon(home, R.id.right_insole_battery));

        // Storage refused: the record screen does not open.
        shadowOf(flow.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        idleFor(1000);
        click(home, R.id.button_6_minutes);
        // The denial is delivered directly to the Home fragment in fragment_container with request
        // code 567. Afterwards the only activity started is the permission request, and no record
        // screen.
        home.getFragmentManager().findFragmentById(R.id.fragment_container).onRequestPermissionsResult(567,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(flow.app).getNextStartedActivity().getAction());
        assertNull(shadowOf(flow.app).getNextStartedActivity());

        // The disconnect button hides the names, the batteries and itself, and empties the pair,
        // so the examination button leads to scanning again.
        click(home, R.id.disconnect_button);
        assertEquals(View.GONE, home.findViewById(R.id.left_insole_name).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.right_insole_battery).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.disconnect_button).getVisibility());
        assertFalse(Insoles.getInstance().getPair().hasInsole());
        assertTrue(flow.fromHome(R.id.button_examination).get() instanceof ScanAndCalibrateActivity);
    }

    @Test
    public void fiveMinutesOnHomeDisconnectTheInsolesButTimeOnTheRecordScreenDoesNot() throws Exception {
        InsoleStandIn left = flow.insole(1, false);
        recordScreenAndBack(left);
        // Six minutes on the record screen, longer than the Home limit, leave the insoles
        // calibrated.
        ActivityController<RecordActivity> record = flow.fromHome(R.id.button_examination);
        idleFor(6 * 60 * 1000);
        assertTrue(Insoles.getInstance().isCalibrated());
        flow.backHome(record);

        // Back on Home, the pair is still ready one second short of five minutes. The last second
        // drops it and ends the connection, and the next scan opens without "skipScan" set to
        // true.
        idleFor(5 * 60 * 1000 - 1000);
        assertTrue(Insoles.getInstance().isPairReady());
        idleFor(1000);
        assertFalse(Insoles.getInstance().hasStartedConnection());
        assertFalse(Insoles.getInstance().getPair().hasInsole());
        ActivityController<ScanAndCalibrateActivity> scan = flow.fromHome(R.id.button_examination);
        assertFalse(scan.getIntent().getBooleanExtra("skipScan", false));
    }

    @Test
    public void aRecordTypeWithBluetoothOffDropsTheCalibratedInsolesAndScansAgain() throws Exception {
        InsoleStandIn left = flow.insole(1, false);
        recordScreenAndBack(left);
        // Bluetooth is off while a calibrated insole is kept, so choosing a record type opens the
        // scan screen and empties the pair.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertTrue(flow.fromHome(R.id.button_6_minutes).get() instanceof ScanAndCalibrateActivity);
        assertFalse(Insoles.getInstance().getPair().hasInsole());
    }
}
