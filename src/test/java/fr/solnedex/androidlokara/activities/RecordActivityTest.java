/*
 * Drives the record screen end to end through InsoleFlow. setUp builds a fresh flow for each test.
 * flow.record() advertises the insoles, ticks them in the scan list and connects them, calibrates
 * them unless the type is synchro, and opens RecordActivity. Tests tap play/pause, make the
 * insoles walk as the looper's clock advances, and read metrics, countdown, battery and disconnect
 * views. Saves are checked through the _metrics.csv files under Documents/SolneDexEvaluation, the
 * Firestore records documents and RecordSavedStatus. backHome() and fromHome() chain several
 * recordings in one test by handing Home its result in between.
 */
package fr.solnedex.androidlokara.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.widget.ProgressBar;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import fr.solnedex.androidinsolebattery.R.drawable;
import fr.solnedex.androidlokara.R;
import fr.solnedex.androidlokara.app.SolneDexApplication;
import fr.solnedex.androidlokara.manager.data.Patient;
import fr.solnedex.androidlokara.utils.RecordSavedStatus;
import fr.solnedex.insolestandin.InsoleStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static fr.solnedex.androidlokara.activities.InsoleFlow.click;
import static fr.solnedex.androidlokara.activities.InsoleFlow.idle;
import static fr.solnedex.androidlokara.activities.InsoleFlow.walk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J8 to J11: the record screen with calibrated stand-in insoles, and the rules of its saves.
 * The insole library is instrumented so that its stride times come from Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "fr.solnedex.insoleapi")
public class RecordActivityTest {
    /**
     * Holds the insoles' addresses, the Home controller and the intent Home gets its result for,
     * which backHome and fromHome need across recordings.
     */
    private InsoleFlow flow;

    @Before
    public void setUp() {
        flow = new InsoleFlow();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Every metric view uses the id metric_value, so the lookup goes through the metric's
     * container first.
     */
    private static String metric(Activity activity, int container) {
        return ((TextView) activity.findViewById(container).findViewById(R.id.metric_value)).getText().toString();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * @return the lines of the metrics CSV files in Documents/SolneDexEvaluation, one list a file
     */
    private static List<List<String>> metricsFiles() throws Exception {
        // A missing directory makes listFiles return null, which gives an empty list, the count
        // expected when nothing was saved. Files not ending in _metrics.csv are ignored.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "SolneDexEvaluation");
        List<List<String>> files = new ArrayList<>();
        File[] all = dir.listFiles();
        if (all == null) return files;
        for (File file : all) {
            if (file.getName().endsWith("_metrics.csv")) files.add(Files.readAllLines(file.toPath()));
        }
        return files;
    }

    /**
     * Takes alternating collection and document names. For example, organisations/orga-1/records/x
     * is collection organisations, document orga-1, then collection records, document x. The path
     * needs an even number of parts, or parts[i + 1] runs past the array.
     */
    private static DocumentSnapshot document(String path) {
        String[] parts = path.split("/");
        com.google.firebase.firestore.DocumentReference reference =
                FirebaseFirestore.getInstance().collection(parts[0]).document(parts[1]);
        for (int i = 2; i < parts.length; i += 2) {
            reference = reference.collection(parts[i]).document(parts[i + 1]);
        }
        return reference.get().getResult();
    }

    /**
     * The first CSV line carries documentId=<id>; the id runs to the next comma or the end of the
     * line, and the test fails if no such field is present.
     */
    private static String documentId(List<String> csv) {
        Matcher matcher = Pattern.compile("documentId=([^,]*)").matcher(csv.get(0));
        assertTrue(matcher.find());
        return matcher.group(1);
    }

    @Test
    public void standardWalkShowsLiveMetricsAndSavesTheCsvAndTheOrganisationRecordOfThePatient() throws Exception {
        InsoleStandIn left = flow.insole(1, false);
        InsoleStandIn right = flow.insole(2, true);
        Patient patient = new Patient("patient-1", "Ada", "Lovelace", "10/12/1815", "female");
        // Set as current and selected before record(), so the screen names her and the saved
        // organisation record carries patient-1.
        patient.setIsSelected(true);
        SolneDexApplication.getInstance().setCurrentSelectedPatient(patient);
        RecordActivity record = flow.record(R.id.button_examination, left, right).get();
        assertEquals("Patient: Ada Lovelace", text(record, R.id.patient_name));
        assertEquals(View.VISIBLE, visibility(record, R.id.button_play_pause));

        click(record, R.id.button_play_pause);
        walk(8, 1.2f, left, right);
        // 8 strides of 1.2 m, each taking 1 s, give 1.2 m/s, which is 120.00 cm/s, and a stride
        // length of 120.00 cm.
        assertEquals("Velocity: 120.00 cm/s", metric(record, R.id.metric_velocity_container));
        assertEquals("Stride length: 120.00 cm", metric(record, R.id.metric_stride_length_container));
        // 8.4 m is 7 × 1.2 m, one stride fewer than walked; the distance tests below follow the
        // same count.
        assertEquals("8.4 m", metric(record, R.id.metric_distance_container));

        left.sendBattery(55, 3900, 55);
        idle();
        ImageView battery = record.findViewById(R.id.left_battery).findViewById(fr.solnedex.androidinsolebattery.R.id.insolebatteryapi_battery);
        // The left insole reports 55 and the icon becomes ic_battery_60, compared by the resource
        // the drawable was created from.
        assertEquals(drawable.ic_battery_60_black_24dp, shadowOf(battery.getDrawable()).getCreatedFromResId());
        right.disconnect();
        // runOneTask runs only the first queued task, so the message is caught while it is
        // visible. The idle() after it runs the rest, which hides the message again.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(View.VISIBLE, visibility(record, R.id.right_disconnect_msg));
        idle();
        assertEquals(View.INVISIBLE, visibility(record, R.id.right_disconnect_msg));

        click(record, R.id.button_play_pause);
        // Pausing shows save_record and resuming hides it, so saving is only offered while paused.
        assertEquals(View.VISIBLE, visibility(record, R.id.save_record));
        click(record, R.id.button_play_pause);
        assertEquals(View.INVISIBLE, visibility(record, R.id.save_record));
        walk(2, 1.2f, left, right);
        click(record, R.id.button_play_pause);
        click(record, R.id.save_record);

        assertTrue(record.isFinishing());
        assertTrue(RecordSavedStatus.getInstance().isManualRecord());
        List<List<String>> files = metricsFiles();
        assertEquals(1, files.size());
        List<String> csv = files.get(0);
        // Two header lines plus one row per stride: 8 + 2 strides from each of two insoles give
        // 20, the same count as the stored dios.
        assertEquals(2 + 20, csv.size());
        String id = documentId(csv);
        DocumentSnapshot stored = document("records/" + id);
        assertEquals("standard", stored.getString("recordType"));
        assertEquals(InsoleFlow.USER, stored.getString("authorId"));
        assertTrue(stored.get("stopTime") != null);
        // The record is also written under the user's organisation with the same id, carrying the
        // patient's id.
        assertEquals("patient-1", document("organisations/" + InsoleFlow.ORGA + "/records/" + id).getString("patientId"));
        assertEquals(20, FirebaseFirestore.getInstance().collection("records").document(id)
                .collection("dios").get().getResult().getDocuments().size());
    }

    private static void assertShows(Activity activity, String text) {
        // Checks every snackbar text in the window, so the message is found even when several
        // snackbars exist.
        for (View view : InsoleFlow.find(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text)) {
            if (((TextView) view).getText().toString().equals(text)) return;
        }
        throw new AssertionError("not shown: " + text);
    }

    private static long vibrated() {
        // Total milliseconds the vibrator was asked for. The screen's automatic saves give 1000; a
        // manual leave gives 0.
        return shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    @Test
    public void sixMinuteTestCountsDownThenSavesItselfAndHomeSaysSo() throws Exception {
        InsoleStandIn left = flow.insole(1, false);
        ActivityController<RecordActivity> controller = flow.record(R.id.button_6_minutes, left);
        RecordActivity record = controller.get();
        // The six-minute test shows a countdown in place of the chronometer.
        assertEquals(View.INVISIBLE, visibility(record, R.id.chronometer_widget));
        assertEquals(View.VISIBLE, visibility(record, R.id.text_countdown));

        click(record, R.id.button_play_pause);
        walk(10, 1.2f, left);
        // 10 s walked, so 6:00 minus 10 s reads 05:50.
        assertEquals("05:50", text(record, R.id.text_countdown));
        // 349 s more leaves 1 s and the screen still open. The last second ends the test: it
        // finishes, vibrates for 1000 ms and writes one CSV.
        InsoleFlow.idleFor(349000);
        assertFalse(record.isFinishing());
        InsoleFlow.idleFor(1000);
        assertTrue(record.isFinishing());
        assertEquals(1000, vibrated());
        assertEquals(1, metricsFiles().size());

        flow.backHome(controller);
        // Once Home gets the result, it announces the automatic save in a snackbar.
        assertShows(flow.main.get(), "New record saved");
    }

    @Test
    public void pausingTheSixMinuteTestHoldsItsCountdown() throws Exception {
        InsoleStandIn left = flow.insole(1, false);
        RecordActivity record = flow.record(R.id.button_6_minutes, left).get();
        click(record, R.id.button_play_pause);
        InsoleFlow.idleFor(10000);
        click(record, R.id.button_play_pause);
        // A ten-minute pause after 10 s of running leaves the countdown at 05:50 and the screen
        // open, so paused time is not counted.
        InsoleFlow.idleFor(10 * 60 * 1000);
        assertFalse(record.isFinishing());
        assertEquals("05:50", text(record, R.id.text_countdown));
        click(record, R.id.button_play_pause);
        // Once resumed, it again needs exactly 350 s to end: not after 349 s, but after one more
        // second.
        InsoleFlow.idleFor(349000);
        assertFalse(record.isFinishing());
        InsoleFlow.idleFor(1000);
        assertTrue(record.isFinishing());
    }

    @Test
    public void leavingTheSixMinuteTestEndsItsCountdown() throws Exception {
        InsoleStandIn left = flow.insole(1, false);
        ActivityController<RecordActivity> controller = flow.record(R.id.button_6_minutes, left);
        click(controller.get(), R.id.button_play_pause);
        walk(7, 1.2f, left);
        // After 7 strides, back asks whether to save and the positive button saves manually. Six
        // minutes later isManualRecord is still true, so the countdown did not save over it.
        controller.get().onBackPressed();
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        InsoleFlow.idleFor(360000);
        assertTrue(RecordSavedStatus.getInstance().isManualRecord());
        flow.backHome(controller);

        controller = flow.fromHome(R.id.button_6_minutes);
        click(controller.get(), R.id.button_play_pause);
        // With no strides walked, back simply finishes. After six more minutes nothing is saved
        // and the vibrator was never used, so leaving ended the countdown.
        controller.get().onBackPressed();
        flow.backHome(controller);
        InsoleFlow.idleFor(360000);
        assertFalse(RecordSavedStatus.getInstance().getHasSavedRecord());
        assertEquals(0, vibrated());
    }

    @Test
    public void tenMetreTestSavesItselfOnceTheDistanceIsPastTenMetres() throws Exception {
        InsoleStandIn left = flow.insole(1, false);
        RecordActivity record = flow.record(R.id.button_10_meters, left).get();
        click(record, R.id.button_play_pause);
        walk(6, 2f, left);
        // 6 strides of 2 m show exactly 10.0 m, which is not yet past the threshold. The seventh
        // gives 12 m and the screen saves by itself: saved, not manual, with a 1000 ms vibration.
        assertEquals("10.0 m", metric(record, R.id.metric_distance_container));
        assertFalse(record.isFinishing());
        walk(1, 2f, left);
        assertTrue(record.isFinishing());
        assertTrue(RecordSavedStatus.getInstance().getHasSavedRecord());
        assertFalse(RecordSavedStatus.getInstance().isManualRecord());
        assertEquals(1000, vibrated());
    }

    /**
     * 2 m strides of 1 s walk 2 m a stride: the 25 ft test saves past 7.62 m, the 400 m test only
     * past 400 m, the standard walk never.
     */
    @Test
    public void eachDistanceTestSavesPastItsOwnThresholdOnly() throws Exception {
        InsoleStandIn left = flow.insole(1, false);
        ActivityController<RecordActivity> controller = flow.record(R.id.button_25_foot, left);
        click(controller.get(), R.id.button_play_pause);
        // 4 strides show 6 m, under 7.62 m; the fifth shows 8 m and triggers the save.
        walk(4, 2f, left);
        assertFalse(controller.get().isFinishing());
        walk(1, 2f, left);
        assertTrue(controller.get().isFinishing());
        flow.backHome(controller);

        controller = flow.fromHome(R.id.button_400_meters);
        click(controller.get(), R.id.button_play_pause);
        // 201 strides show exactly 400.0 m, not yet past it; the 202nd, at 402 m, saves.
        walk(201, 2f, left);
        assertEquals("400.0 m", metric(controller.get(), R.id.metric_distance_container));
        assertFalse(controller.get().isFinishing());
        walk(1, 2f, left);
        assertTrue(controller.get().isFinishing());
        flow.backHome(controller);

        controller = flow.fromHome(R.id.button_at_home);
        click(controller.get(), R.id.button_play_pause);
        // 8 strides show 14 m, and the at-home type still does not save.
        walk(8, 2f, left);
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void backWithoutStridesDismissesAndWithStridesPausesAndAsksToSave() throws Exception {
        InsoleStandIn left = flow.insole(1, false);
        ActivityController<RecordActivity> controller = flow.record(R.id.button_examination, left);
        click(controller.get(), R.id.button_play_pause);
        // After 3 strides, back finishes without asking and writes no CSV.
        walk(3, 1.2f, left);
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        assertEquals(0, metricsFiles().size());
        flow.backHome(controller);

        controller = flow.fromHome(R.id.button_examination);
        RecordActivity record = controller.get();
        click(record, R.id.button_play_pause);
        walk(7, 1.2f, left);
        record.onBackPressed();
        idle();
        // After 7 strides, back pauses, showing save_record, and asks. The negative button closes
        // the dialog, hides save_record again and keeps the screen open.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, visibility(record, R.id.save_record));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(View.INVISIBLE, visibility(record, R.id.save_record));
        assertFalse(record.isFinishing());

        record.onBackPressed();
        idle();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(record.isFinishing());
        assertTrue(RecordSavedStatus.getInstance().isManualRecord());
        // Two header lines plus only this second run's 7 strides; the first run wrote no file.
        assertEquals(2 + 7, metricsFiles().get(0).size());
    }

    @Test
    public void synchroDownloadsBothSidesInBatchesAndSavesTheOrderedStrides() throws Exception {
        InsoleStandIn left = flow.insole(1, false);
        InsoleStandIn right = flow.insole(2, true);
        RecordActivity record = flow.record(R.id.button_synchro, left, right).get();
        assertEquals(View.VISIBLE, visibility(record, R.id.progress_synchro_total));
        // Strides stored on the insoles before play, 250 on each side with different durations.
        // Play downloads them all within its click's idle() and saves automatically.
        left.storeStrides(250, 1.2f, 1000);
        right.storeStrides(250, 1.2f, 1100);

        click(record, R.id.button_play_pause);
        assertTrue(record.isFinishing());
        assertFalse(RecordSavedStatus.getInstance().isManualRecord());
        for (int bar : new int[]{R.id.progress_synchro_total, R.id.progress_synchro_left, R.id.progress_synchro_right,
                R.id.progress_synchro_left_batch, R.id.progress_synchro_right_batch}) {
            assertEquals(100, ((ProgressBar) record.findViewById(bar)).getProgress());
        }
        List<String> csv = metricsFiles().get(0);
        // 500 rows follow the two header lines. The loop checks that the first column never
        // decreases, so both sides are merged in time order, and counts the rows marked right in
        // the third column.
        assertEquals(2 + 500, csv.size());
        long previous = Long.MIN_VALUE;
        int rights = 0;
        for (String row : csv.subList(2, csv.size())) {
            String[] cells = row.split(",");
            assertTrue(row, Long.parseLong(cells[0]) >= previous);
            previous = Long.parseLong(cells[0]);
            if (cells[2].equals("right")) rights++;
        }
        assertEquals(250, rights);
    }

    @Test
    public void synchroOfASingleInsoleFillsTheTotalBar() throws Exception {
        InsoleStandIn left = flow.insole(1, false);
        RecordActivity record = flow.record(R.id.button_synchro, left).get();
        left.storeStrides(20, 1.2f, 1000);
        click(record, R.id.button_play_pause);
        assertTrue(record.isFinishing());
        // With a single insole the total bar still reaches 100.
        assertEquals(100, ((ProgressBar) record.findViewById(R.id.progress_synchro_total)).getProgress());
    }
}
