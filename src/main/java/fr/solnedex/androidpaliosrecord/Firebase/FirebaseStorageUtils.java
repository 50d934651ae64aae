package fr.solnedex.androidpaliosrecord.Firebase;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

/**
 * Builds Cloud Storage locations laid out as records/{recordID}/{module}, using the path names
 * from FirebaseUtils.
 */
public class FirebaseStorageUtils extends  FirebaseUtils{

    /**
     * Storage Ref
     * @return FirebaseStorage.getInstance
     */
    private static FirebaseStorage getStorage() { return FirebaseStorage.getInstance(); }


    /**
     * Get reference to the stored record.
     * @param recordID the record unique identifier.
     * @return A storage reference to the Record location on the storage.
     */
    private static StorageReference getRecordReference(String recordID) {
        // Every module location hangs under this one, so changing RECORDS moves the stored module
        // data of every record.
        return getStorage().getReference().child(RECORDS).child(recordID);
    }

    /**
     * Get reference to IMU location within record location on storage.
     * @param recordID the record unique identifier.
     * @return A storage reference to the IMU module recorded data.
     */
    private static StorageReference getIMUStorageReference(String recordID) {
        return getRecordReference(recordID).child(IMU);
    }

    /**
     * Get reference to CAPA location within record location on storage.
     * @param recordID The record unique identifier.
     * @return A storage reference to the CAPA module recorded data.
     */
    private static StorageReference getCapaStorageReference(String recordID) {
        return getRecordReference(recordID).child(CAPA);
    }

    /**
     * Get reference to RSSI location within record location on storage.
     * @param recordID The record unique identifier.
     * @return A storage reference to the RSSI module recorded data.
     */
    private static StorageReference getRSSIStorageReference(String recordID) {
        return getRecordReference(recordID).child(RSSI);
    }


    /**
     * Get reference to Battery location within record location on storage
     * @param recordID The record unique identifier.
     * @return A storage reference to the Battery module recorded data.
     */
    private static StorageReference getBatteryStorageReference(String recordID) {
        return getRecordReference(recordID).child(BATTERY);
    }

    /**
     * Get reference to BQ location withing record location on storage.
     * @param recordID The record unique identifier.
     * @return A storage reference to the BQ module recorded data.
     */
    private static StorageReference getBQStorageReference(String recordID) {
        return getRecordReference(recordID).child(BQ);
    }

    /**
     * Get reference to the raw frequencies location within record location on storage.
     * @param recordID The record unique identifier.
     * @return A storage reference to the raw frequencies recorded data.
     */
    private static StorageReference getRawFrequenciesStorageReference(String recordID) {
        return getRecordReference(recordID).child(RAW_FREQUENCIES);
    }


    /**
     * Get the correct storage reference based on the module.
     * @param recordID The record unique identifier.
     * @param module The record module (e.g., {@link FirebaseUtils#IMU}).
     * @return A storage reference correponding to the correct module of a record stored on storage.
     */
    public static StorageReference getStorageReference(String recordID, String module) {
        // For recordID "abc" and module IMU the result is records/abc/imu. The module must not be
        // null, since switching on a null String throws NullPointerException.
        switch (module) {
            case IMU:
                return getIMUStorageReference(recordID);
            case CAPA:
                return getCapaStorageReference(recordID);
            case RSSI:
                return getRSSIStorageReference(recordID);
            case BATTERY:
                return getBatteryStorageReference(recordID);
            case BQ:
                return getBQStorageReference(recordID);
            case RAW_FREQUENCIES:
                return getRawFrequenciesStorageReference(recordID);
            // Any module name not listed above, including a misspelled one, resolves to the raw
            // frequencies location instead of failing.
            default:
                return getRawFrequenciesStorageReference(recordID);
        }
    }
}
