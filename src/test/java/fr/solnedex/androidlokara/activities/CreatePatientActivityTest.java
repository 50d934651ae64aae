/*
 * Drives the patient creation form under Robolectric and checks what a submission leaves behind.
 * Each test sets the default locale, signs in, and opens the form, either from the main screen's
 * menu or directly. It then fills and submits the form through fill(). Afterwards it reads the
 * organisation's Firestore patients collection, the application's current patient, and the form's
 * errors or finishing state. fill() clicks create and runs the looper, so every check after it
 * sees the form's reaction to that submission. The default locale is captured per test instance
 * and put back after each test, since every test changes it.
 */
package fr.solnedex.androidlokara.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fr.solnedex.androidlokara.R;
import fr.solnedex.androidlokara.app.SolneDexApplication;
import fr.solnedex.androidlokara.manager.data.Patient;

import java.util.List;
import java.util.Locale;

import static fr.solnedex.androidlokara.AppTests.actionBarMenu;
import static fr.solnedex.androidlokara.AppTests.follow;
import static fr.solnedex.androidlokara.AppTests.idle;
import static fr.solnedex.androidlokara.AppTests.orga;
import static fr.solnedex.androidlokara.AppTests.signIn;
import static fr.solnedex.androidlokara.AppTests.snackbar;
import static fr.solnedex.androidlokara.AppTests.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreatePatientActivityTest {

    /**
     * JUnit builds a new instance for each test, so this holds the locale the runner had before
     * the test body changed it; restoreLocale puts it back so later tests are not read in US or
     * French order.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /** J4: a valid form from the menu saves the patient, who becomes current. */
    @Test
    public void newPatientIsSavedAndBecomesCurrent() {
        // The US locale makes the three date fields month, day, year, so 03, 05, 1990 below is
        // stored as 1990-03-05.
        Locale.setDefault(Locale.US);
        String orgaId = orga();
        signIn(orgaId);
        MainActivity main = start(MainActivity.class, new Intent());
        // The menu item starts the form for a result. The recorded intent is opened with follow()
        // and later handed back to main as that result, so main reacts as if the form had
        // returned.
        shadowOf(main).clickMenuItem(R.id.action_create_patient);
        ShadowActivity.IntentForResult create = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MainActivity.CREATE_PATIENT_REQUEST_CODE, create.requestCode);
        CreatePatientActivity form = follow(CreatePatientActivity.class, create.intent);

        // Female is chosen and every field is valid, so within fill()'s final idle() the form
        // saves, sets RESULT_OK and finishes.
        fill(form, "Ann", "Dupont", "03", "05", "1990", R.id.femaleButton);
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // Expects the patient just written to be the first document under this organisation.
        DocumentSnapshot saved = patients(orgaId).get(0);
        assertEquals("Ann", saved.get("firstname"));
        assertEquals("Dupont", saved.get("surname"));
        assertEquals("1990-03-05", saved.get("birthdate"));
        assertEquals("female", saved.get("gender"));
        // The form itself makes the saved patient the application's current, selected patient;
        // this holds before main receives any result.
        Patient current = SolneDexApplication.getInstance().getCurrentSelectedPatient();
        assertEquals(saved.getId(), current.getId());
        assertTrue(current.getIsSelected());

        // RESULT_OK with no data is what makes main show patient_created and rebuild the spinner
        // with the new patient selected, shown as first name then surname.
        shadowOf(main).receiveResult(create.intent, Activity.RESULT_OK, null);
        assertEquals(main.getString(R.string.patient_created), snackbar(main));
        Spinner spinner = (Spinner) actionBarMenu(main).findItem(R.id.spinner).getActionView();
        assertEquals("Ann Dupont", spinner.getSelectedItem());
    }

    /** Names under 2 characters, an unreadable date or no gender keep the form open. */
    @Test
    public void invalidFormShowsErrorsAndSavesNothing() {
        Locale.setDefault(Locale.US);
        String orgaId = orga();
        signIn(orgaId);
        // Cleared first, so the assertNull at the end shows that no rejected submission set a
        // current patient.
        SolneDexApplication.getInstance().setCurrentSelectedPatient(null);
        CreatePatientActivity form = start(CreatePatientActivity.class, new Intent());

        // One-letter names break the 2-character rule and "ab" is not a number, so all three field
        // errors appear at once.
        fill(form, "A", "D", "ab", "05", "1990", R.id.maleButton);
        assertEquals(form.getString(R.string.firstname_format_error), error(form, R.id.input_firstname_layout));
        assertEquals(form.getString(R.string.surname_format_error), error(form, R.id.input_lastname_layout));
        assertEquals(form.getString(R.string.date_format_error), error(form, R.id.input_dob_layout));
        assertFalse(form.isFinishing());

        // An impossible date is refused, not read as another date.
        fill(form, "Al", "Do", "02", "30", "1971", R.id.maleButton);
        // Here the names have two letters and pass; only the date layout reports an error.
        assertEquals(form.getString(R.string.date_format_error), error(form, R.id.input_dob_layout));
        assertFalse(form.isFinishing());

        // A gender of -1 makes fill() clear the radio group, so every text field is valid and its
        // earlier error is cleared. The missing gender alone keeps the form open.
        fill(form, "Al", "Do", "03", "05", "1990", -1);
        assertNull(error(form, R.id.input_firstname_layout));
        assertNull(error(form, R.id.input_lastname_layout));
        assertNull(error(form, R.id.input_dob_layout));
        assertFalse(form.isFinishing());
        // None of the three submissions wrote a patient.
        assertTrue(patients(orgaId).isEmpty());
        assertNull(SolneDexApplication.getInstance().getCurrentSelectedPatient());
    }

    /** A valid form whose save fails (no organisation) shows the error and stays open. */
    @Test
    public void failedSaveShowsErrorAndStays() {
        Locale.setDefault(Locale.US);
        // Signing in without an organisation lets the form validate but makes its save fail, which
        // is reported with the generic_error toast.
        signIn(null);
        CreatePatientActivity form = start(CreatePatientActivity.class, new Intent());
        fill(form, "Ann", "Dupont", "03", "05", "1990", R.id.femaleButton);
        assertFalse(form.isFinishing());
        assertEquals(form.getString(R.string.generic_error), ShadowToast.getTextOfLatestToast());
        // A dialog was shown during the save attempt and is closed again after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The screen turned while the patient is being saved: no crash, and the patient is saved. */
    @Test
    public void screenTurnedWhileSavingKeepsThePatient() {
        Locale.setDefault(Locale.US);
        String orgaId = orga();
        signIn(orgaId);
        // Built through a controller rather than start() so the activity can be recreated while
        // its save is pending.
        ActivityController<CreatePatientActivity> controller = Robolectric.buildActivity(CreatePatientActivity.class).setup();
        // fill() submits once with no gender, which keeps the form open. Gender and create are
        // then clicked without idle(), so the save has not run when recreate() rebuilds the
        // activity.
        fill(controller.get(), "Ann", "Dupont", "03", "05", "1990", -1);
        controller.get().findViewById(R.id.femaleButton).performClick();
        controller.get().findViewById(R.id.createButton).performClick();
        controller.recreate();
        // The pending save runs only now, after recreation, and must still store exactly one
        // patient and make it current.
        idle();
        assertEquals(1, patients(orgaId).size());
        assertEquals("Ann", SolneDexApplication.getInstance().getCurrentSelectedPatient().getFirstname());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** In French the date of birth is read day first. */
    @Test
    public void frenchDateOfBirthIsDayFirst() {
        // French order is day, month, year: 05, 03, 1990 must give 1990-03-05, the same date the
        // US test writes from 03, 05, 1990.
        Locale.setDefault(Locale.FRANCE);
        String orgaId = orga();
        signIn(orgaId);
        CreatePatientActivity form = start(CreatePatientActivity.class, new Intent());
        fill(form, "Léa", "Martin", "05", "03", "1990", R.id.otherButton);
        assertTrue(form.isFinishing());
        assertEquals("1990-03-05", patients(orgaId).get(0).get("birthdate"));
    }

    /**
     * Fills the three date parts in the order the current locale shows them, named only by
     * position. gender is a radio button id, or -1 to leave none checked. The trailing idle() lets
     * the submission's work finish before the caller asserts.
     */
    private static void fill(Activity form, String firstname, String surname, String first,
                             String second, String third, int gender) {
        ((EditText) form.findViewById(R.id.input_firstname)).setText(firstname);
        ((EditText) form.findViewById(R.id.input_lastname)).setText(surname);
        ((EditText) form.findViewById(R.id.dob_first_part)).setText(first);
        ((EditText) form.findViewById(R.id.dob_second_part)).setText(second);
        ((EditText) form.findViewById(R.id.dob_third_part)).setText(third);
        if (gender == -1) {
            ((RadioGroup) form.findViewById(R.id.genderGroup)).clearCheck();
        } else {
            form.findViewById(gender).performClick();
        }
        form.findViewById(R.id.createButton).performClick();
        idle();
    }

    /**
     * Turns the layout's error into a String, or null when none is shown, so tests can compare it
     * with a resource string or assertNull it.
     */
    private static String error(Activity form, int layout) {
        CharSequence error = ((TextInputLayout) form.findViewById(layout)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Reads organisations/{orgaId}/patients. getResult() is called without waiting, which needs
     * the Task to be complete already, as it is in these tests.
     */
    private static List<DocumentSnapshot> patients(String orgaId) {
        return FirebaseFirestore.getInstance().collection("organisations").document(orgaId)
                .collection("patients").get().getResult().getDocuments();
    }
}
