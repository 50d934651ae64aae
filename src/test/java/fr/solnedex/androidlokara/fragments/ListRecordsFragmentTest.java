/*
 * Robolectric tests of the records tab. They run on a tall screen so texts can read every row of
 * the list. Records are saved under time-stamped names with a type index. The list must group them
 * by day, newest day first and latest time first within a day, with each record's time and type
 * name. With no records, a warning shows instead.
 */
package fr.solnedex.androidlokara.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fr.solnedex.androidlokara.R;

import java.io.File;
import java.util.Arrays;

import static fr.solnedex.androidlokara.AppTests.orga;
import static fr.solnedex.androidlokara.AppTests.recordsFolder;
import static fr.solnedex.androidlokara.AppTests.recordsTab;
import static fr.solnedex.androidlokara.AppTests.saveRecord;
import static fr.solnedex.androidlokara.AppTests.signIn;
import static fr.solnedex.androidlokara.AppTests.stride;
import static fr.solnedex.androidlokara.AppTests.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class ListRecordsFragmentTest {

    @Before
    public void signedInWithNoRecords() {
        signIn(orga());
        recordsFolder();
    }

    /** J12: records by day, newest day first, latest time first, with hour and test type. */
    @Test
    public void recordsListedByDayNewestFirst() throws Exception {
        // Saved out of order, so the list order must come from the names and not from the order of
        // writing. The second argument picks the type name shown: 0 Standard, 1 6 min, 2 10 m, 3
        // 400 m, 4 25 foot.
        saveRecord("2026-03-01_09-15-00", 0, stride("left", 1f, 1000, 1600, 2000, 0));
        saveRecord("2025-12-31_23-59-00", 3, stride("left", 1f, 1000, 1600, 2000, 0));
        saveRecord("2026-03-01_15-30-00", 1, stride("left", 1f, 1000, 1600, 2000, 0));
        saveRecord("2026-01-02_08-00-00", 4, stride("left", 1f, 1000, 1600, 2000, 0));
        // getParentFile gives the records folder, so other files can be placed next to the
        // records.
        File folder = saveRecord("2026-03-01_12-00-00", 2, stride("left", 1f, 1000, 1600, 2000, 0)).getParentFile();
        // Files of other names are no records and stay out of the list.
        assertTrue(new File(folder, "notes.txt").createNewFile() && new File(folder, "copy.csv").createNewFile());

        RecyclerView list = recordsTab().findViewById(R.id.list_records);
        // Each day header is followed by its records as time then type. The three records of one
        // day share a single header.
        assertEquals(Arrays.asList(
                "2026/03/01", "15:30:00", "6 min", "12:00:00", "10 m", "09:15:00", "Standard",
                "2026/01/02", "08:00:00", "25 foot",
                "2025/12/31", "23:59:00", "400 m"), texts(list));
    }

    /** No saved record: the warning shows. */
    @Test
    public void noRecordsShowsWarning() {
        // Only the sign-in and the empty folder from the @Before method apply, so the tab has
        // nothing to list.
        View records = recordsTab();
        assertTrue(records.findViewById(R.id.no_records_warning_text).isShown());
    }
}
