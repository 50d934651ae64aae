/*
 * Robolectric tests of the record summary screen. Each test signs in, prepares an empty records
 * folder through the AppTests helpers and saves record CSV files with saveRecord. It then opens
 * RecordDisplayActivity in one of two ways: by tapping a row on the records tab, or by starting it
 * directly with a "record-filename" extra. The tests check the texts shown for a measurable record
 * and the no-metrics state when every stride is flagged. They also check that an absent extra or a
 * path to no file makes the screen finish at once.
 */
package fr.solnedex.androidlokara.activities;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.solnedex.androidlokara.R;
import fr.solnedex.androidproductdios.utils.StrideFlags;

import java.io.File;
import java.util.Arrays;

import static fr.solnedex.androidlokara.AppTests.follow;
import static fr.solnedex.androidlokara.AppTests.nextStarted;
import static fr.solnedex.androidlokara.AppTests.orga;
import static fr.solnedex.androidlokara.AppTests.recordsFolder;
import static fr.solnedex.androidlokara.AppTests.recordsTab;
import static fr.solnedex.androidlokara.AppTests.saveRecord;
import static fr.solnedex.androidlokara.AppTests.signIn;
import static fr.solnedex.androidlokara.AppTests.start;
import static fr.solnedex.androidlokara.AppTests.stride;
import static fr.solnedex.androidlokara.AppTests.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RecordDisplayActivityTest {

    /**
     * Runs before each test so each one starts from the state the method name gives: signed in as
     * orga(), with recordsFolder() prepared and holding no records.
     */
    @Before
    public void signedInWithNoRecords() {
        signIn(orga());
        recordsFolder();
    }

    /** J13: a tapped record shows its file, date, type and metrics. */
    @Test
    public void tappedRecordShowsItsSummary() throws Exception {
        // The second argument is the record type index, which the list test maps to its names (1
        // is "6 min"). One stride is saved per side, so the summary counts 2 strides and shows one
        // stride length for each side.
        File file = saveRecord("2026-03-01_15-30-00", 1,
                stride("left", 1f, 1000, 1600, 2000, 0),
                stride("right", 1.5f, 1500, 2100, 2500, 0));
        // The outer list holds one row per day, and each day row has its own list of records. The
        // only record saved here is the first record of the first day.
        RecyclerView list = recordsTab().findViewById(R.id.list_records);
        RecyclerView day = list.getChildAt(0).findViewById(R.id.list_records_same_day);
        day.getChildAt(0).performClick();
        // The tap must start the summary with the record's absolute path under "record-filename".
        // follow then builds the activity from that same intent, so the summary reads exactly what
        // the list sent.
        Intent tapped = nextStarted();
        assertEquals(file.getAbsolutePath(), tapped.getStringExtra("record-filename"));
        RecordDisplayActivity summary = follow(RecordDisplayActivity.class, tapped);

        // The left and right stride lengths, 100.00 and 150.00 cm, follow the order of the left
        // stride (1f) and the right stride (1.5f) saved above.
        assertEquals(Arrays.asList(
                "File: 2026-03-01_15-30-00_metrics.csv",
                "Date: 2026/03/01 - 15:30:00",
                "Record type: 6 min",
                "Ambulation time: 1.10s",
                "Strides: 2",
                "Velocity: 125.00 cm/s",
                "Cadence: 120.00 steps/min",
                "Stride length: 100.00 cm",
                "Stride length: 150.00 cm"), Arrays.asList(
                text(summary.findViewById(R.id.filename)),
                text(summary.findViewById(R.id.record_date)),
                text(summary.findViewById(R.id.record_type)),
                text(summary.findViewById(R.id.record_ambulation_time)),
                text(summary.findViewById(R.id.number_strides)),
                text(summary.findViewById(R.id.velocity)),
                text(summary.findViewById(R.id.cadence)),
                text(summary.findViewById(R.id.left_stride_length)),
                text(summary.findViewById(R.id.right_stride_length))));
        // The metrics wrapper must be visible here, the opposite of the flagged-stride case below.
        assertTrue(summary.findViewById(R.id.wrapper_metrics_record).isShown());
    }

    /** Strides all flagged: "no metrics"; no file name or a missing file closes the screen. */
    @Test
    public void recordWithoutStridesShowsNoMetricsAndNoFileCloses() throws Exception {
        // Its only stride carries StrideFlags.MICRO_STEP, so no stride is left to measure. Type 0
        // is the "Standard" type, which is also passed as the "record-type" extra.
        File file = saveRecord("2026-03-02_10-00-00", 0,
                stride("left", 1f, 1000, 1600, 2000, StrideFlags.MICRO_STEP));
        // Started directly with the path, without going through the records list.
        RecordDisplayActivity summary = start(RecordDisplayActivity.class, new Intent()
                .putExtra("record-filename", file.getAbsolutePath()).putExtra("record-type", "Standard"));
        assertFalse(summary.isFinishing());
        assertTrue(summary.findViewById(R.id.text_no_metrics_available).isShown());
        assertFalse(summary.findViewById(R.id.wrapper_metrics_record).isShown());

        // With no "record-filename" extra at all, the activity is already finishing when start
        // returns.
        assertTrue(start(RecordDisplayActivity.class, new Intent()).isFinishing());
        // Appending ".gone" gives a path with no file behind it, which must also finish the
        // screen.
        assertTrue(start(RecordDisplayActivity.class, new Intent()
                .putExtra("record-filename", file.getAbsolutePath() + ".gone")).isFinishing());
    }
}
