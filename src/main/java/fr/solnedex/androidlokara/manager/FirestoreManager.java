package fr.solnedex.androidlokara.manager;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import fr.solnedex.androidlokara.manager.data.Patient;
import fr.solnedex.androidpaliosrecord.Firebase.FirebaseUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Firestore access for the signed-in user: users/{uid} holds the user's orgaId, and
 * organisations/{orgaId}/patients holds the organisation's patients.
 */
public class FirestoreManager {
    private static final String USERS = "users";
    private static final String ORGA_ID = "orgaId";
    private static final String PATIENTS = "patients";

    /**
     * Organisation id of the signed-in user, null until read and after disconnectUser.
     */
    private String mOrgaId;

    public FirestoreManager(Context context) {
    }

    /**
     * Gives the organisation id, read once from users/{uid} and then cached. The task fails when
     * nobody is signed in, the read fails or the user has no orgaId.
     */
    private Task<String> fetchOrgaId() {
        if (mOrgaId != null) {
            return Tasks.forResult(mOrgaId);
        }
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            return Tasks.forException(new IllegalStateException("No user signed in"));
        }
        return FirebaseFirestore.getInstance().collection(USERS).document(user.getUid()).get()
                .continueWith(new Continuation<DocumentSnapshot, String>() {
                    @Override
                    public String then(@NonNull Task<DocumentSnapshot> task) {
                        // getResult rethrows the read's failure, which fails this task.
                        DocumentSnapshot document = task.getResult();
                        String orgaId = document.exists() ? document.getString(ORGA_ID) : null;
                        if (orgaId == null) {
                            throw new IllegalStateException("No organisation for this user");
                        }
                        mOrgaId = orgaId;
                        return orgaId;
                    }
                });
    }

    /**
     * Calls onSuccess with the signed-in user's organisation id, or onFailed.
     */
    public void getOrgaId(final FetchUserCallback callback) {
        fetchOrgaId().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (task.isSuccessful()) {
                    callback.onSuccess(task.getResult());
                } else {
                    callback.onFailed();
                }
            }
        });
    }

    /**
     * Forget the user's organisation id, before the user signs out.
     */
    public void disconnectUser() {
        mOrgaId = null;
    }

    private static CollectionReference getPatientsCollection(String orgaId) {
        return FirebaseFirestore.getInstance().collection(FirebaseUtils.ORGA_COLLECTION)
                .document(orgaId).collection(PATIENTS);
    }

    /**
     * @return the organisation's patients, one HashMap each with the document fields and its id
     * under PatientUtils.ID
     */
    public Task<ArrayList> getAllPatients() {
        return fetchOrgaId().continueWithTask(new Continuation<String, Task<QuerySnapshot>>() {
            @Override
            public Task<QuerySnapshot> then(@NonNull Task<String> task) {
                return getPatientsCollection(task.getResult()).get();
            }
        }).continueWith(new Continuation<QuerySnapshot, ArrayList>() {
            @Override
            public ArrayList then(@NonNull Task<QuerySnapshot> task) {
                ArrayList<HashMap<String, Object>> patients = new ArrayList<>();
                for (DocumentSnapshot document : task.getResult().getDocuments()) {
                    HashMap<String, Object> patient = new HashMap<>(document.getData());
                    patient.put(PatientUtils.ID, document.getId());
                    patients.add(patient);
                }
                return patients;
            }
        });
    }

    /**
     * @return the patients whose first name or surname contains name, ignoring case
     */
    public Task<ArrayList> searchPatientByName(String name) {
        final String query = name.toLowerCase();
        return getAllPatients().continueWith(new Continuation<ArrayList, ArrayList>() {
            @Override
            public ArrayList then(@NonNull Task<ArrayList> task) {
                ArrayList<Map> found = new ArrayList<>();
                for (Object patient : task.getResult()) {
                    Map map = (Map) patient;
                    if (contains(map.get(PatientUtils.FIRSTNAME), query) || contains(map.get(PatientUtils.SURNAME), query)) {
                        found.add(map);
                    }
                }
                return found;
            }
        });
    }

    private static boolean contains(Object field, String query) {
        return field instanceof String && ((String) field).toLowerCase().contains(query);
    }

    /**
     * Store a new patient in the organisation.
     * @return the id of the new patient document
     */
    public Task<String> createPatient(final Patient patient) {
        return fetchOrgaId().continueWithTask(new Continuation<String, Task<DocumentReference>>() {
            @Override
            public Task<DocumentReference> then(@NonNull Task<String> task) {
                HashMap<String, Object> map = new HashMap<>();
                map.put(PatientUtils.FIRSTNAME, patient.getFirstname());
                map.put(PatientUtils.SURNAME, patient.getLastname());
                map.put(PatientUtils.BIRTHDATE, patient.getBirthdate());
                map.put(PatientUtils.GENDER, patient.getGender());
                return getPatientsCollection(task.getResult()).add(map);
            }
        }).continueWith(new Continuation<DocumentReference, String>() {
            @Override
            public String then(@NonNull Task<DocumentReference> task) {
                return task.getResult().getId();
            }
        });
    }
}
