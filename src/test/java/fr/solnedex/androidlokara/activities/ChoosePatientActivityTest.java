/*
 * Drives the patient picker through the app's own screens against seeded Firestore data. Choosing
 * the spinner's second entry on the main screen opens the picker, and a tapped row becomes the
 * application's current patient, confirmed back on the main screen. The search box and a refresh
 * change which rows appear. Each test signs in a fresh user with a fresh organisation, so one
 * test's patients never show in the other. The helpers idle the main looper before reading the
 * RecyclerView, so Task callbacks have filled it.
 */
package fr.solnedex.androidlokara.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import fr.solnedex.androidlokara.R;
import fr.solnedex.androidlokara.app.SolneDexApplication;
import fr.solnedex.androidlokara.manager.data.Patient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static fr.solnedex.androidlokara.AppTests.actionBarMenu;
import static fr.solnedex.androidlokara.AppTests.addPatient;
import static fr.solnedex.androidlokara.AppTests.follow;
import static fr.solnedex.androidlokara.AppTests.idle;
import static fr.solnedex.androidlokara.AppTests.orga;
import static fr.solnedex.androidlokara.AppTests.signIn;
import static fr.solnedex.androidlokara.AppTests.snackbar;
import static fr.solnedex.androidlokara.AppTests.start;
import static fr.solnedex.androidlokara.AppTests.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChoosePatientActivityTest {

    /** J5: "other patient" lists the organisation's patients; a tap makes one current. */
    @Test
    public void tappedPatientBecomesCurrent() {
        String orgaId = orga();
        signIn(orgaId);
        addPatient(orgaId, "p1", "Ann", "Dupont");
        addPatient(orgaId, "p2", "Bob", "Martin");
        // Clearing the current patient makes the main screen start with no patient chosen.
        SolneDexApplication.getInstance().setCurrentSelectedPatient(null);
        MainActivity main = start(MainActivity.class, new Intent());
        Spinner spinner = (Spinner) actionBarMenu(main).findItem(R.id.spinner).getActionView();
        // Position 1 is the entry that opens the picker; the main activity starts it for a result,
        // captured just below.
        spinner.setSelection(1);
        idle();
        ShadowActivity.IntentForResult choose = shadowOf(main).getNextStartedActivityForResult();
        // follow also checks that the started intent targets ChoosePatientActivity.
        ChoosePatientActivity list = follow(ChoosePatientActivity.class, choose.intent);

        assertEquals(Arrays.asList("Ann Dupont", "Bob Martin"), names(list));
        // Row 1 is Bob Martin; tapping it sets the current patient and finishes the picker with
        // RESULT_OK.
        recycler(list).getChildAt(1).performClick();
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        Patient current = SolneDexApplication.getInstance().getCurrentSelectedPatient();
        assertEquals("p2", current.getId());
        assertEquals("Martin", current.getLastname());

        // The picker's result is delivered to the main activity by hand, which triggers its
        // snackbar and spinner update.
        shadowOf(main).receiveResult(choose.intent, Activity.RESULT_OK, null);
        assertEquals(main.getString(R.string.patient_selected), snackbar(main));
        spinner = (Spinner) actionBarMenu(main).findItem(R.id.spinner).getActionView();
        assertEquals("Bob Martin", spinner.getSelectedItem());
        // The Patient read before the result was delivered is the object now marked selected.
        assertTrue(current.getIsSelected());
    }

    /** The name filter applies from 3 characters; a swipe reloads the list. */
    @Test
    public void searchFiltersFromThreeCharactersAndRefreshReloads() {
        String orgaId = orga();
        signIn(orgaId);
        addPatient(orgaId, "p1", "Ann", "Dupont");
        addPatient(orgaId, "p2", "Anna", "Durand");
        addPatient(orgaId, "p3", "Bob", "Martin");
        ChoosePatientActivity list = start(ChoosePatientActivity.class, new Intent());
        SearchView search = list.findViewById(R.id.searchView);

        // "du" has only 2 characters, so no filter applies and all 3 rows stay, though only Dupont
        // and Durand contain it.
        search.setQuery("du", false);
        assertEquals(3, names(list).size());
        // From 3 characters the match ignores case and may hit either name, so "DUR" keeps only
        // Durand.
        search.setQuery("DUR", false);
        assertEquals(Arrays.asList("Anna Durand"), names(list));
        // "ann" matches the first names Ann and Anna, and Bob Martin drops out.
        search.setQuery("ann", false);
        assertEquals(Arrays.asList("Ann Dupont", "Anna Durand"), names(list));
        search.setQuery("", false);
        assertEquals(3, names(list).size());

        // This patient is added after the list loaded, so it shows only once the list is fetched
        // again.
        addPatient(orgaId, "p4", "Chloé", "Petit");
        SwipeRefreshLayout refresh = list.findViewById(R.id.refreshLayout);
        // The refresh listener is read from the layout's private field and called directly, as a
        // swipe would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        assertEquals(4, names(list).size());
        // The refresh indicator is off again once the reload has finished.
        assertFalse(refresh.isRefreshing());
    }

    private static RecyclerView recycler(Activity list) {
        // Idling first lets pending Task listeners fill the adapter before any row is read.
        idle();
        return list.findViewById(R.id.patientListRecycler);
    }

    private static List<String> names(Activity list) {
        RecyclerView recycler = recycler(list);
        List<String> names = new ArrayList<>();
        // Reads the name of each row view the RecyclerView currently holds, in layout order.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            names.add(text(recycler.getChildAt(i).findViewById(R.id.patientName)));
        }
        return names;
    }
}
