/*
 * Robolectric tests of ScanAndCalibrateActivity as reached from Home through InsoleFlow, which
 * creates insoles, opens screens and runs the main looper. The first test walks the start of a
 * scan in order: the location permission request, then the Bluetooth enable request, then the scan
 * list grouped by size with a left and a right column and battery icons. When selection is done,
 * the ticked pair is kept in the Insoles singleton. Other tests cover calibrating each side with
 * the storage permission that gates RecordActivity, replacing and unticking a side's choice, and a
 * right insole used alone. Every test reads Insoles.getInstance() after acting on the screen.
 */
package fr.solnedex.androidlokara.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import fr.solnedex.androidlokara.R;
import fr.solnedex.androidlokara.utils.Insoles;
import fr.solnedex.insolestandin.InsoleStandIn;

import java.util.List;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static fr.solnedex.androidlokara.activities.InsoleFlow.click;
import static fr.solnedex.androidlokara.activities.InsoleFlow.find;
import static fr.solnedex.androidlokara.activities.InsoleFlow.idle;
import static fr.solnedex.androidlokara.activities.InsoleFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J6 Scan insoles and J7 Calibrate, from a record type on Home.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanAndCalibrateActivityTest {
    /**
     * Rebuilt before each test. Its app field is the application whose permissions the tests deny
     * and grant.
     */
    private InsoleFlow flow;

    @Before
    public void setUp() {
        flow = new InsoleFlow();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * @return the size label of the scan list row holding this insole row
     */
    private static String sizeOf(View row) {
        // Walks up from the insole row through its parents until find sees an insoles_size view
        // below the current one. That view is the size header of the group holding the row, so its
        // text is the row's size.
        View group = row;
        while (find(group, R.id.insoles_size).isEmpty()) group = (View) group.getParent();
        return text(find(group, R.id.insoles_size).get(0));
    }

    @Test
    public void scanAsksLocationAndBluetoothListsInsolesBySizeAndSideThenConnectsTheTickedPair() throws Exception {
        // Two size-40 insoles, one per side, and one size-38 left insole. The right insole is
        // created with 5 as its last argument, where the others have 80 or 50, and it is the one
        // expected to show the alert battery icon.
        InsoleStandIn left = flow.insole(3, 40, false, 80);
        InsoleStandIn right = flow.insole(4, 40, true, 5);
        InsoleStandIn small = flow.insole(7, 38, false, 50);
        // Location is denied and Bluetooth is off, so the screen must ask for both before it can
        // list anything.
        shadowOf(flow.app).denyPermissions(ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        flow.home();
        ActivityController<ScanAndCalibrateActivity> scan = flow.fromHome(R.id.button_examination);
        Activity activity = scan.get();

        // The permission request appears as an activity started for result with
        // ACTION_REQUEST_PERMISSIONS. Granting in the shadow first and then delivering a granted
        // result plays the user accepting.
        IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.intent.getAction());
        shadowOf(flow.app).grantPermissions(ACCESS_FINE_LOCATION);
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{ACCESS_FINE_LOCATION})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
        // Only after location is granted does the Bluetooth enable request follow.
        IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The insoles advertise before the enable result is delivered, so the scan that follows
        // that result finds all three.
        left.advertise();
        right.advertise();
        small.advertise();
        shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_OK, null);
        // Runs the queued scan callbacks before the list is read.
        idle();

        View leftRow = flow.row(activity, left);
        View rightRow = flow.row(activity, right);
        // Size groups come out in size order, 38 before 40, whatever the advertising order was.
        List<View> sizes = find(activity.getWindow().getDecorView(), R.id.insoles_size);
        assertEquals("Size 38", text(sizes.get(0)));
        assertEquals("Size 40", text(sizes.get(1)));
        assertEquals("Size 38", sizeOf(flow.row(activity, small)));
        assertEquals("Size 40", sizeOf(leftRow));
        assertEquals("Size 40", sizeOf(rightRow));
        // The boolean given to flow.insole picks the column: the insole made with false sits in
        // left_list_insoles, the one made with true in right_list_insoles.
        assertEquals(R.id.left_list_insoles, ((View) leftRow.getParent()).getId());
        assertEquals(R.id.right_list_insoles, ((View) rightRow.getParent()).getId());
        // The row label is the number passed first to flow.insole.
        assertEquals("3", text(leftRow.findViewById(R.id.insole_device_name)));
        ImageView battery = rightRow.findViewById(R.id.battery_display);
        assertEquals(View.VISIBLE, battery.getVisibility());
        assertEquals(fr.solnedex.androidinsolebattery.R.drawable.ic_battery_alert_black_24dp,
                shadowOf(battery.getDrawable()).getCreatedFromResId());

        // One tick per side must enable the selection done button, and a clicked row shows its
        // radio ticked.
        View next = activity.findViewById(R.id.button_selection_done);
        leftRow.performClick();
        rightRow.performClick();
        idle();
        assertTrue(radio(leftRow).isChecked());
        assertTrue(next.isEnabled());
        // Clicking done connects the ticked pair. Their MAC addresses must match the ones flow
        // assigned, the pair must be ready, and the right calibration button must show.
        click(activity, R.id.button_selection_done);

        assertEquals(flow.address(left), Insoles.getInstance().getPair().getLeftInsole().getMacAddress());
        assertEquals(flow.address(right), Insoles.getInstance().getPair().getRightInsole().getMacAddress());
        assertTrue(Insoles.getInstance().isPairReady());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.right_calibration_button).getVisibility());
    }

    @Test
    public void calibratingEachSideThenStoragePermissionOpensTheRecordScreen() throws Exception {
        // Here the insoles advertise before the scan screen opens and no permission is denied, so
        // the rows can be clicked as soon as the screen is up.
        InsoleStandIn left = flow.insole(1, false);
        InsoleStandIn right = flow.insole(2, true);
        flow.home();
        left.advertise();
        right.advertise();
        ActivityController<ScanAndCalibrateActivity> scan = flow.fromHome(R.id.button_examination);
        Activity activity = scan.get();
        flow.row(activity, left).performClick();
        flow.row(activity, right).performClick();
        click(activity, R.id.button_selection_done);

        View done = activity.findViewById(R.id.button_calibration_done);
        View leftCalibrated = activity.findViewById(R.id.left_calibrated_message);
        View rightCalibrated = activity.findViewById(R.id.right_calibrated_message);
        // Right after connecting, the left side shows no status message and offers calibration.
        // Done stays disabled because nothing is calibrated yet.
        assertEquals(View.GONE, activity.findViewById(R.id.left_status_message).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.left_calibration_button).getVisibility());
        assertFalse(done.isEnabled());
        // The disconnect is reported through the main looper. Running one task shows "Insole
        // disconnected" and hides the right calibration button. Idling the rest of the queue then
        // hides the message and shows the button again.
        right.disconnect();
        shadowOf(Looper.getMainLooper()).runOneTask();
        TextView rightStatus = activity.findViewById(R.id.right_status_message);
        assertEquals("Insole disconnected", text(rightStatus));
        assertEquals(View.VISIBLE, rightStatus.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.right_calibration_button).getVisibility());
        idle();
        assertEquals(View.GONE, rightStatus.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.right_calibration_button).getVisibility());

        // Calibration ends asynchronously, so waitFor polls until the calibrated message shows.
        // With one side calibrated, done stays disabled and that side's calibration button is
        // disabled.
        click(activity, R.id.left_calibration_button);
        waitFor(() -> leftCalibrated.getVisibility() == View.VISIBLE);
        assertFalse(done.isEnabled());
        assertFalse(activity.findViewById(R.id.left_calibration_button).isEnabled());
        click(activity, R.id.right_calibration_button);
        waitFor(() -> rightCalibrated.getVisibility() == View.VISIBLE);
        // Only with both sides calibrated is done enabled, along with its instruction message.
        assertTrue(done.isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.calibration_done_instruction_message).getVisibility());

        // With storage denied, done requests WRITE_EXTERNAL_STORAGE and starts only the permission
        // request, not the record screen. The insoles already count as calibrated at this point.
        shadowOf(flow.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        click(activity, R.id.button_calibration_done);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(flow.app).getNextStartedActivity().getAction());
        assertNull(shadowOf(flow.app).getNextStartedActivity());
        assertTrue(Insoles.getInstance().isCalibrated());

        // A denied result starts nothing. After the grant, the same request code with a granted
        // result opens RecordActivity.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(flow.app).getNextStartedActivity());
        shadowOf(flow.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(RecordActivity.class.getName(),
                shadowOf(flow.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tickingAnotherInsoleOfASideReplacesTheFirstAndUntickingEmptiesTheSide() throws Exception {
        // Two left insoles of different sizes, so they fall into different size groups of the left
        // column.
        InsoleStandIn first = flow.insole(1, 38, false, 80);
        InsoleStandIn second = flow.insole(2, 40, false, 80);
        flow.home();
        first.advertise();
        second.advertise();
        Activity activity = flow.fromHome(R.id.button_examination).get();
        View next = activity.findViewById(R.id.button_selection_done);
        flow.row(activity, first).performClick();
        // Ticking the second left row unticks the first and makes the second the pair's left
        // insole. One side is enough to enable done.
        flow.row(activity, second).performClick();
        idle();
        assertFalse(radio(flow.row(activity, first)).isChecked());
        assertTrue(radio(flow.row(activity, second)).isChecked());
        assertEquals(flow.address(second), Insoles.getInstance().getPair().getLeftInsole().getMacAddress());
        assertTrue(next.isEnabled());

        // Tapping the ticked row again removes it, which empties the pair and disables done.
        flow.row(activity, second).performClick();
        idle();
        assertFalse(Insoles.getInstance().getPair().hasInsole());
        assertFalse(radio(flow.row(activity, second)).isChecked());
        assertFalse(next.isEnabled());

        // The scan step's view rebuilt keeps its list and button, each added once.
        android.app.Fragment scanStep = activity.getFragmentManager().findFragmentById(R.id.fragment_container);
        // Detaching and then reattaching the scan fragment rebuilds its view. flow.row must still
        // find the first insole, and the window must hold a single recycler_view, so the rebuilt
        // view does not add its list twice.
        activity.getFragmentManager().beginTransaction().detach(scanStep).commitNow();
        activity.getFragmentManager().beginTransaction().attach(scanStep).commitNow();
        idle();
        flow.row(activity, first);
        assertEquals(1, find(activity.getWindow().getDecorView(), R.id.recycler_view).size());
    }

    private static RadioButton radio(View row) {
        return row.findViewById(R.id.insole_radio);
    }

    @Test
    public void aSingleRightInsoleIsConnectedAndCalibratedAlone() throws Exception {
        // Only a right insole: flow.record takes it through scan and calibration to the record
        // screen alone.
        InsoleStandIn right = flow.insole(2, true);
        RecordActivity record = flow.record(R.id.button_examination, right).get();
        assertFalse(Insoles.getInstance().getPair().hasLeftInsole());
        // A pair with no left insole still counts as ready, and the record screen shows its
        // play/pause button.
        assertTrue(Insoles.getInstance().isPairReady());
        assertEquals(View.VISIBLE, record.findViewById(R.id.button_play_pause).getVisibility());
    }
}
