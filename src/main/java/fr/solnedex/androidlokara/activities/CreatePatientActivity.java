/*
 * Hosts the patient-creation screen: it sets the layout and app title, then puts a new
 * CreatePatientFragment into the fragment container, replacing whatever was there.
 */
package fr.solnedex.androidlokara.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import fr.solnedex.androidlokara.R;
import fr.solnedex.androidlokara.fragments.CreatePatientFragment;

public class CreatePatientActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_patient);
        setTitle(R.string.app_name);

        getFragmentManager().beginTransaction().replace(R.id.fragment_container, new CreatePatientFragment()).commit();
    }
}
