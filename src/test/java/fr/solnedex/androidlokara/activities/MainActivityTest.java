/*
 * Checks MainActivity's bottom navigation and its action bar patient menu. The navigation swaps
 * fragments in fragment_container. The menu items show only when the signed-in user has a
 * non-empty organisation. shown() flushes the looper and pending fragment transactions before
 * reading the container, so each check sees the fragment the last click asked for. The current
 * patient is set on the application before start(), so the spinner is built with that patient
 * selected.
 */
package fr.solnedex.androidlokara.activities;

import android.app.Fragment;
import android.content.Intent;
import android.view.Menu;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import fr.solnedex.androidlokara.R;
import fr.solnedex.androidlokara.app.SolneDexApplication;
import fr.solnedex.androidlokara.fragments.ListRecordsFragment;
import fr.solnedex.androidlokara.fragments.RecordTypesFragment;
import fr.solnedex.androidlokara.fragments.SettingsFragment;
import fr.solnedex.androidlokara.manager.data.Patient;

import static fr.solnedex.androidlokara.AppTests.actionBarMenu;
import static fr.solnedex.androidlokara.AppTests.idle;
import static fr.solnedex.androidlokara.AppTests.signIn;
import static fr.solnedex.androidlokara.AppTests.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** J2: the bottom navigation swaps Home, Records and Settings. */
    @Test
    public void bottomNavigationSwapsTheScreens() {
        signIn("orga-j2");
        MainActivity main = start(MainActivity.class, new Intent());
        Fragment home = shown(main);
        assertTrue(home instanceof RecordTypesFragment);
        main.findViewById(R.id.navigation_records).performClick();
        assertTrue(shown(main) instanceof ListRecordsFragment);
        main.findViewById(R.id.navigation_settings).performClick();
        assertTrue(shown(main) instanceof SettingsFragment);
        main.findViewById(R.id.navigation_home).performClick();
        // assertSame: going back Home shows the very RecordTypesFragment first shown, not a new
        // instance.
        assertSame(home, shown(main));
    }

    /** J3: with an organisation, the menu offers a new patient and the patient spinner. */
    @Test
    public void patientMenuOffersCurrentPatientAndOtherPatient() {
        signIn("orga-j3");
        Patient patient = new Patient("p-j3", "Ann", "Dupont", "1980-01-02", "female");
        SolneDexApplication.getInstance().setCurrentSelectedPatient(patient);
        MainActivity main = start(MainActivity.class, new Intent());
        Menu menu = actionBarMenu(main);
        assertTrue(menu.findItem(R.id.action_create_patient).isVisible());
        assertTrue(menu.findItem(R.id.spinner).isVisible());
        Spinner spinner = (Spinner) menu.findItem(R.id.spinner).getActionView();
        // Three entries: no_patient at 0, the current patient's full name at 1, and other_patient
        // at 2.
        assertEquals(3, spinner.getCount());
        assertEquals(main.getString(R.string.no_patient), spinner.getItemAtPosition(0));
        assertEquals("Ann Dupont", spinner.getSelectedItem());
        assertEquals(main.getString(R.string.other_patient), spinner.getItemAtPosition(2));
        assertTrue(patient.getIsSelected());
        // Choosing no_patient clears the selected flag on the patient that was current.
        spinner.setSelection(0);
        idle();
        assertFalse(patient.getIsSelected());

        // Choosing other_patient starts ChoosePatientActivity for a result and puts the spinner
        // back on position 0 rather than leaving it on that entry.
        spinner.setSelection(2);
        idle();
        ShadowActivity.IntentForResult choose = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ChoosePatientActivity.class.getName(), choose.intent.getComponent().getClassName());
        assertEquals(MainActivity.CHOOSE_PATIENT_REQUEST_CODE, choose.requestCode);
        assertEquals(0, spinner.getSelectedItemPosition());
    }

    /** The patient menu stays hidden for a user without an organisation or with an empty one. */
    @Test
    public void patientMenuHiddenWithoutOrganisation() {
        SolneDexApplication.getInstance().setCurrentSelectedPatient(null);
        // Both a null and an empty organisation id must hide the two items. Each pass signs in
        // again and starts a fresh MainActivity.
        for (String orgaId : new String[]{null, ""}) {
            signIn(orgaId);
            Menu menu = actionBarMenu(start(MainActivity.class, new Intent()));
            assertFalse(menu.findItem(R.id.action_create_patient).isVisible());
            assertFalse(menu.findItem(R.id.spinner).isVisible());
        }
    }

    /**
     * idle() runs posted work, and executePendingTransactions applies fragment commits that have
     * not run yet, so findFragmentById returns the fragment the last click chose.
     */
    static Fragment shown(MainActivity main) {
        idle();
        main.getFragmentManager().executePendingTransactions();
        return main.getFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
