/*
 * Main screen, shown only to a signed-in Firebase user; anyone else is sent to the sign-in screen
 * and this activity closes. A bottom navigation bar switches between the records list, record
 * types and settings fragments, each created on first use and reused after that. The action bar
 * has a patient spinner and a create-patient action, both hidden until the Firestore manager
 * reports a non-empty organisation id. Choosing or creating a patient happens in separate
 * activities launched for a result, and a successful result rebuilds the menu from the
 * application's current patient.
 */
package fr.solnedex.androidlokara.activities;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.firebase.auth.FirebaseAuth;

import fr.solnedex.androidlokara.R;
import fr.solnedex.androidlokara.app.SolneDexApplication;
import fr.solnedex.androidlokara.fragments.ListRecordsFragment;
import fr.solnedex.androidlokara.fragments.RecordTypesFragment;
import fr.solnedex.androidlokara.fragments.SettingsFragment;
import fr.solnedex.androidlokara.manager.FetchUserCallback;
import fr.solnedex.androidlokara.manager.data.Patient;
import fr.solnedex.androidlokara.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * onActivityResult uses these request codes to tell a create result from a choose result.
     */
    public static int CREATE_PATIENT_REQUEST_CODE = 777;
    public static int CHOOSE_PATIENT_REQUEST_CODE = 888;

    private ListRecordsFragment listRecordsFragment;
    private RecordTypesFragment recordTypesFragment;
    private SettingsFragment settingsFragment;

    /**
     * Navigation id of the fragment now shown; it is -1 before any tab is picked, so the first
     * selection always swaps a fragment in.
     */
    private int previousID = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning before setContentView means no layout or listeners are set up for a signed-out
        // user.
        if(!isUserSignedIn()) {
            startActivity(new Intent(this, SignInActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        setTitle(R.string.app_name);

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener);

        // Home is selected only on a fresh start; after recreation the fragment manager restores
        // the fragment that was shown.
        if (savedInstanceState == null) {
            navigation.setSelectedItemId(R.id.navigation_home);
        }
    }

    private boolean isUserSignedIn() {
        return FirebaseAuth.getInstance().getCurrentUser() != null;
    }

    private final BottomNavigationView.OnNavigationItemSelectedListener onNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Returning true lets the bar highlight the tapped item; an unknown id returns false
            // and leaves the selection as it was.
            switch (item.getItemId()) {
                case R.id.navigation_records:
                    if (listRecordsFragment == null) {
                        listRecordsFragment = new ListRecordsFragment();
                    }

                    changeFragment(R.id.navigation_records, listRecordsFragment);
                    return true;
                case R.id.navigation_home:
                    if (recordTypesFragment == null) {
                        recordTypesFragment = new RecordTypesFragment();
                    }

                    changeFragment(R.id.navigation_home, recordTypesFragment);
                    return true;
                case R.id.navigation_settings:
                    if (settingsFragment == null) {
                        settingsFragment = new SettingsFragment();
                    }

                    changeFragment(R.id.navigation_settings, settingsFragment);
                    return true;
            }
            return false;
        }
    };

    private void changeFragment(int navigationId, Fragment f) {
        // Tapping the current tab again does nothing, so the shown fragment is never replaced with
        // itself.
        if (previousID == navigationId) {
            return;
        }

        ViewUtils.changeFragment(R.id.fragment_container, f, this);

        previousID = navigationId;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.spinner_menu, menu);

        MenuItem item = menu.findItem(R.id.spinner);
        final Spinner spinner = (Spinner) item.getActionView();

        // Entries go in this order: no patient, then the current patient's full name if one
        // exists, then other patient. With a patient, the name is at index 1; without one, other
        // patient is at index 1.
        List<String> data = new ArrayList<>();
        data.add(getString(R.string.no_patient));

        String patientName = null;
        final Patient patient = SolneDexApplication.getInstance().getCurrentSelectedPatient();
        if(patient != null) {
            patientName = patient.getFirstname() + " " + patient.getLastname();
            data.add(patientName);
        }
        data.add(getString(R.string.other_patient));

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, data);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // On selecting a spinner item
                if (pos == adapter.getPosition(getString(R.string.other_patient))) {
                    // Opens the chooser; its answer comes back through onActivityResult with
                    // CHOOSE_PATIENT_REQUEST_CODE.
                    startActivityForResult(new Intent(MainActivity.this, ChoosePatientActivity.class), CHOOSE_PATIENT_REQUEST_CODE);

                    // reset the selection on the next UI pass
                    spinner.post(new Runnable() {
                        @Override
                        public void run() {
                            // Moves the spinner back to the first entry so it does not stay on the
                            // other-patient action.
                            spinner.setSelection(0);
                        }
                    });
                } else if (pos == adapter.getPosition(getString(R.string.no_patient))) {
                    // This only clears the flag on the current patient; the patient stays current
                    // and its name stays in the list.
                    if(SolneDexApplication.getInstance().getCurrentSelectedPatient() != null) {
                        SolneDexApplication.getInstance().getCurrentSelectedPatient().setIsSelected(false);
                    }
                } else if(pos == 1 && SolneDexApplication.getInstance().getCurrentSelectedPatient() != null) {
                    // Position 1 is the patient's name only when a current patient exists, which
                    // this check confirms; otherwise position 1 is the other-patient entry handled
                    // above.
                    SolneDexApplication.getInstance().getCurrentSelectedPatient().setIsSelected(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // do nothing
            }
        });

        if(patient != null) {
            final String finalPatientName = patientName;
            // select the current patient on the next UI pass
            spinner.post(new Runnable() {
                @Override
                public void run() {
                    // getPosition finds the name by equality, which gives index 1 as the list was
                    // built above.
                    spinner.setSelection(adapter.getPosition(finalPatientName));
                }
            });
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_create_patient:
                showCreatePatient();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem createPatientItem = menu.findItem(R.id.action_create_patient);
        final MenuItem spinnerItem = menu.findItem(R.id.spinner);

        // Both items start hidden and stay hidden if the lookup fails, because onFailed does
        // nothing.
        createPatientItem.setVisible(false);
        spinnerItem.setVisible(false);

        FetchUserCallback callback = new FetchUserCallback() {
            @Override
            public void onSuccess(String orgaId) {
                // A null or empty organisation id keeps both items hidden.
                createPatientItem.setVisible(orgaId != null && !orgaId.isEmpty());
                spinnerItem.setVisible(orgaId != null && !orgaId.isEmpty());
            }

            @Override
            public void onFailed() {
            }
        };

        // Visibility is set in the callback rather than here, so this method returns before the id
        // is known if the lookup answers later.
        SolneDexApplication.getInstance().getFirestoreManager().getOrgaId(callback);
        return true;
    }

    private void showCreatePatient() {
        startActivityForResult(new Intent(this, CreatePatientActivity.class), CREATE_PATIENT_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results match neither branch, so the menu is not rebuilt and no
        // message appears.
        if(requestCode == CREATE_PATIENT_REQUEST_CODE && resultCode == RESULT_OK) {
            // Invalidating runs onCreateOptionsMenu and onPrepareOptionsMenu again, so the spinner
            // is rebuilt from the current patient.
            invalidateOptionsMenu();
            showMessage(getString(R.string.patient_created));
        } else if(requestCode == CHOOSE_PATIENT_REQUEST_CODE && resultCode == RESULT_OK) {
            invalidateOptionsMenu();
            showMessage(getString(R.string.patient_selected));
        }
    }

    private void showMessage(String message) {
        // The snackbar is anchored to the fragment container view of this layout.
        Snackbar.make(findViewById(R.id.fragment_container), message, Snackbar.LENGTH_LONG).show();
    }
}
