package fr.solnedex.androidlokara.fragments.list_patients;

import fr.solnedex.androidlokara.manager.data.Patient;

/**
 * Implemented by the screen that reacts when a patient row is tapped.
 */
public interface PatientListCallback {

    /**
     * Notify listener when a patient is selected
     *
     * @param patient the selected patient
     */
    void onPatientSelected(Patient patient);
}
