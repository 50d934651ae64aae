/*
 * String constants for Firestore collection names, Storage path segments and a document field key;
 * FirebaseStorageUtils and FirebaseStore extend this class so they can use the names unqualified.
 */
package fr.solnedex.androidpaliosrecord.Firebase;

public class FirebaseUtils {

    /**
     * DiosStride related
     */
    public static final String DIOS = "dios";

    /**
     * Field name under which pushRecordToOrga stores the patient id in the organisation's record
     * document.
     */
    public static final String PATIENT_ID_KEY = "patientId";

    /**
     * Storage related
     */
    public static final String IMU = "imu";
    public static final String CAPA = "capa";
    public static final String RSSI = "rssi";
    public static final String BATTERY = "battery";
    public static final String BQ = "bq";
    /**
     * Also the segment that getStorageReference falls back to for any unknown module name.
     */
    public static final String RAW_FREQUENCIES = "raw-frequencies";

    /**
     * Store collections
     */
    public static final String RECORDS = "records";
    public static final String INSOLES = "insoles";
    public static final String ORGA_COLLECTION = "organisations";
    public static final String CONNECTION_TIMESTAMP = "connectionTimestamp";

}
