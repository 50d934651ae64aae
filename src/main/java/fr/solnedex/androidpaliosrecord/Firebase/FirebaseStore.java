package fr.solnedex.androidpaliosrecord.Firebase;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.WriteBatch;

import fr.solnedex.androidproductdios.models.DiosStride;
import fr.solnedex.insoleapi.utils.ConnectionTimes;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Firestore layout: records/{recordID} holds the record fields, with subcollections dios, insoles
 * and connectionTimestamp; organisations/{orgaID}/records/{recordID} links a record to an
 * organisation.
 */
public class FirebaseStore extends FirebaseUtils {

    private static FirebaseFirestore getStore() { return FirebaseFirestore.getInstance(); }

    /**
     * Get a batch write reference
     * @return the batch
     */
    private static WriteBatch getWriteBatch() { return getStore().batch(); }

    /**
     * Get record collection
     * @return the reference to the record collection on the firestore
     */
    private static CollectionReference getRecordCollection() {
        return getStore().collection(RECORDS);
    }

    /**
     * Get organisation collection
     * @return the reference to the Orga collection on the firestore
     */
    private static CollectionReference getOrgaCollection() {
        return getStore().collection(ORGA_COLLECTION);
    }

    /**
     * Get record document (based on the record id)
     * @param recordID record unique id
     * @return the document refefrence
     */
    private static DocumentReference getRecordDocument(String recordID) {
        return getRecordCollection().document(recordID);
    }

    /**
     * Get the random id for new document
     * @return a random id.
     */
    public static String getNewDocumentID() { return getRecordCollection().document().getId(); }

    /**
     * Get stride document (based on the stride unique id)
     * @param recordID the record unique id
     * @param strideID the stride unique id
     * @return the document reference
     */
    private static DocumentReference getStrideDocument(String recordID, String strideID) {
        return getRecordDocument(recordID).collection(DIOS).document(strideID);
    }

    /**
     * Push new record on firestore with data stored in hashmap.
     * @param recordID the record unique id
     * @param hashMap the collected data
     * @return a task
     */
    public static Task<Void> pushNewRecord(String recordID, HashMap<String, Object> hashMap) {
        // Merge creates the document if it is absent and keeps fields not in the map, so this can
        // be called again to add fields.
        return getRecordDocument(recordID).set(hashMap, SetOptions.merge());
    }

    /**
     * Update record on firestore with data stored in hashmap.
     * @param recordID the record unique id
     * @param hashMap the collected data
     * @return a task
     */
    public static Task<Void> updateRecord(String recordID, HashMap<String, Object> hashMap) {
        // Unlike pushNewRecord, update fails the task when the record document does not exist yet.
        return getRecordDocument(recordID).update(hashMap);
    }

    /**
     * Push new insole informations to record on firestore
     * @param recordID the record unique identifier
     * @param insoleID the insole unique identifier
     * @param hashMap the insole information
     * @return return a task
     */
    public static Task<Void> pushNewInsole(String recordID, String insoleID, HashMap<String, Object> hashMap) {
        // Without merge this replaces the whole insole document, dropping any field not in the
        // map.
        return getRecordDocument(recordID).collection(INSOLES).document(insoleID).set(hashMap);
    }

    /**
     * Push new Connection timestamp to record on firestore
     * @param recordID the record unique identifier.
     * @param connectionTimes the timestamp information
     * @return return a task
     */
    public static Task<DocumentReference> pushNewConnectionTimestampToRecord(String recordID, ConnectionTimes connectionTimes) {
        // add creates a new document with a generated id on every call, so each connection time is
        // kept as its own entry.
        return getRecordDocument(recordID).collection(CONNECTION_TIMESTAMP).add(connectionTimes);
    }

    /**
     * Push new Dios stride to record on firestore.
     * @param recordID the record unique identifier.
     * @param diosStrides an arraylist of Dios stride
     * @return a task
     */
    public static Task<Void> pushNewDiosStrides(String recordID, ArrayList<DiosStride> diosStrides) {
        // All strides go into one batch, so they are written together or not at all.
        WriteBatch writeBatch = getWriteBatch();
        // Each stride's own id names its document, so pushing a stride whose id already exists
        // overwrites that document.
        for (DiosStride d : diosStrides) {
            writeBatch.set(getStrideDocument(recordID, d.getId()), d.getHashMap());
        }
        // The caller's list is emptied here, after every stride is queued and before the commit
        // runs, so the same list cannot be resent after a failed commit.
        diosStrides.clear();
        return writeBatch.commit();
    }

    /**
     * Push record to orga
     * @param recordID record unique id
     * @param patientID the record related patient
     * @param orgaID the organisation unique id to be pushed to
     * @return a task
     */
    public static Task<Void> pushRecordToOrga(String recordID, String patientID, String orgaID) {
        HashMap<String, Object> map = new HashMap<>();
        map.put(PATIENT_ID_KEY, patientID);
        // Overwrites the link document so that it holds only the patient id.
        return getOrgaCollection().document(orgaID).collection(RECORDS).document(recordID).set(map);
    }

}
