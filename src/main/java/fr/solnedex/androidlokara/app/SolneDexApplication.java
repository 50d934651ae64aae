/*
 * Holds process-wide state for the app. It keeps a static reference to the running Application,
 * the FirestoreManager built from its context, and the patient currently selected. Other code
 * reaches this state through getInstance().
 */
package fr.solnedex.androidlokara.app;

import android.support.multidex.MultiDexApplication;

import fr.solnedex.androidlokara.manager.FirestoreManager;
import fr.solnedex.androidlokara.manager.data.Patient;

public class SolneDexApplication extends MultiDexApplication {
    /**
     * onCreate overwrites this with the object the system creates, and the manager is set only
     * there. Callers should use getInstance() only after application onCreate has run.
     */
    private static SolneDexApplication sInstance = new SolneDexApplication();

    private FirestoreManager mFirestoreManager;
    /**
     * A plain field with no synchronization or persistence; it is null until a patient is set.
     */
    private Patient mCurrentSelectedPatient;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        mFirestoreManager = new FirestoreManager(this.getApplicationContext());
    }

    public static SolneDexApplication getInstance() {
        return sInstance;
    }

    public FirestoreManager getFirestoreManager() {
        return this.mFirestoreManager;
    }

    public Patient getCurrentSelectedPatient() { return mCurrentSelectedPatient; }
    public void setCurrentSelectedPatient(Patient patient) { this.mCurrentSelectedPatient = patient; }
}
