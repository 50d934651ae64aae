package fr.solnedex.androidlokara.manager;

import fr.solnedex.androidlokara.manager.data.Patient;

import java.util.HashMap;

/**
 * Keys of a patient's map, as stored in Firestore and listed by FirestoreManager.
 */
public class PatientUtils {
    public static final String ID = "id";
    public static final String FIRSTNAME = "firstname";
    public static final String SURNAME = "surname";
    public static final String BIRTHDATE = "birthdate";
    public static final String GENDER = "gender";

    /**
     * Build a patient from a map of FirestoreManager's lists. A missing key gives a null field.
     */
    public static Patient convertMapToPatient(HashMap map) {
        return new Patient((String) map.get(ID),
                (String) map.get(FIRSTNAME),
                (String) map.get(SURNAME),
                (String) map.get(BIRTHDATE),
                (String) map.get(GENDER));
    }
}
