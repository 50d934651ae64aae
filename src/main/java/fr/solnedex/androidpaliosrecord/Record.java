/*
 * Drives one insole recording session. The constructor collects device, application and metadata
 * into a record map, generates a fresh document id and builds a DataStreams holder under that id.
 * start() stamps the start time and, when Firestore is enabled, pushes the record and each present
 * insole. Each newDiosStride() call numbers the stride, raises the counters, buffers it for
 * batched Firestore upload and writes it to the local Dios stream. stop() flushes leftover
 * strides, uploads the counters with the stop time and closes the files, while dismiss() closes
 * and deletes them instead.
 */
package fr.solnedex.androidpaliosrecord;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.storage.StorageReference;

import fr.solnedex.androidpaliosrecord.Counters.Counters;
import fr.solnedex.androidpaliosrecord.DataStreams.DataStreams;
import fr.solnedex.androidpaliosrecord.Firebase.FirebaseStorageUtils;
import fr.solnedex.androidpaliosrecord.Firebase.FirebaseStore;
import fr.solnedex.androidpaliosrecord.Models.WalkingAid;
import fr.solnedex.androidproductdios.datastream.DiosDataStreamWriter;
import fr.solnedex.androidproductdios.models.DiosStride;
import fr.solnedex.insoleapi.models.Insole;
import fr.solnedex.insoleapi.utils.ConnectionTimes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.annotation.Nullable;

public class Record {
    private static final String TAG = "Record";

    // Number of strides buffered before they are pushed to Firestore
    private static final int WRITE_BATCH_SIZE = 200 * 2;

    /**
     * Top-level record fields pushed by start(). processMeta() adds tags and walking aids during
     * construction, and the setters add more until start() sets hasStarted.
     */
    private HashMap<String, Object> record;
    private Counters counters;
    /**
     * Strides waiting for the next Firestore batch; the list is only filled when useFirestore is
     * true.
     */
    private ArrayList<DiosStride> strides;

    private DataStreams dataStreams;
    private DiosDataStreamWriter diosDataStream = null;
    private String documentID;
    private boolean useFirestore;
    private boolean hasStarted = false;
    private Insole leftInsole;
    private Insole rightInsole;

    public Record(@Nullable Insole leftInsole,
                  @Nullable Insole rightInsole,
                  String deviceName,
                  String versionName,
                  String applicationName,
                  String userIdentifier,
                  String type,
                  String directoryName,
                  ArrayList<String> tags,
                  ArrayList<WalkingAid> walkingAids,
                  boolean useFirestore) {
        this.leftInsole = leftInsole;
        this.rightInsole = rightInsole;
        this.useFirestore = useFirestore;

        record = new HashMap<>();
        counters = new Counters();
        strides = new ArrayList<>();

        record.put( "type", deviceName );
        record.put("device", this.getDeviceInfo());
        record.put("application", this.getApplicationInfo(versionName, applicationName));
        record.put("authorId", userIdentifier);
        record.put("recordType", type);

        // Besides returning the file metadata, this call stores tags and walking aids into the
        // record map as a side effect, so the map must already exist.
        HashMap<String,Object> recordMeta = this.processMeta(tags, walkingAids);

        // Generate a new document ID
        documentID = FirebaseStore.getNewDocumentID();

        // Device and application info are built again here, which gives the streams their own map
        // instances, separate from those in the record map.
        dataStreams = new DataStreams(
                leftInsole,
                rightInsole,
                this.getDeviceInfo(),
                this.getApplicationInfo(versionName, applicationName),
                userIdentifier,
                documentID,
                type,
                directoryName,
                recordMeta
        );
    }

    /**
     * The counters are zeroed and startTime is put into the map before the Firestore push, so the
     * pushed document carries the start time. Each insole document is keyed by its MAC address,
     * and a null insole is skipped.
     */
    public void start() {
        counters.reset();
        this.hasStarted = true;
        record.put("startTime", System.currentTimeMillis());

        if (this.useFirestore) {
            // Create new recording document in firebase
            FirebaseStore.pushNewRecord(this.documentID, this.record);

            if (this.leftInsole != null) {
                FirebaseStore.pushNewInsole(
                        this.documentID,
                        this.leftInsole.getMacAddress(),
                        this.getInsoleInfo(this.leftInsole));
            }

            if (this.rightInsole != null) {
                FirebaseStore.pushNewInsole(
                        this.documentID,
                        this.rightInsole.getMacAddress(),
                        this.getInsoleInfo(this.rightInsole));
            }
        }
    }

    /**
     * Only the non-zero per-side counters plus stopTime are sent as an update. A non-empty
     * organization also links the record to that organization and patient id. The files are closed
     * last, after the Firestore calls.
     */
    public void stop(Context context, String organization, String patientId) throws IOException {
        // If any, we send the remaining strides
        if (this.useFirestore && strides.size() > 0) {
           this.sendStrides();
        }

        // Update counters and upload them
        long stopTime = System.currentTimeMillis();

        HashMap<String, Object> counters = this.counters.getCounterHashMap();
        counters.put("stopTime", stopTime);

        if (this.useFirestore) {
            FirebaseStore.updateRecord(this.documentID, counters);
            if (!organization.isEmpty()) {
                FirebaseStore.pushRecordToOrga(this.documentID, patientId, organization);
            }
        }

        // Close any opened files
        dataStreams.closes(context);
        dataStreams.reset();
    }

    /**
     * Closes and deletes the files without touching Firestore. closes() keeps the references,
     * which lets delete() find every stream that was built.
     */
    public void dismiss(Context context) throws IOException {
        // Close any opened files
        dataStreams.closes(context);
        dataStreams.delete();
    }

    /**
     * The index is read before the overall counter is raised, so the first stride gets index 0,
     * the second gets 1, and so on. Any side other than "left" counts as a right stride. The
     * stride is written to the local Dios file whether or not Firestore is used.
     */
    public void newDiosStride(DiosStride diosStride, Context context) throws IOException {
        // Add a stride and set its index
        diosStride.setIndex(counters.getStrideCounter().getValue());
        counters.getStrideCounter().inc();
        if(diosStride.getSide().equals("left")){
            counters.getLeftStrideCounter().inc();
        }else{
            counters.getRightStrideCounter().inc();
        }
        if (this.useFirestore) {
            strides.add(diosStride);

            // We send strides in batches of WRITE_BATCH_SIZE
            if (strides.size() >= WRITE_BATCH_SIZE) {
                this.sendStrides();
            }
        }
        if(this.diosDataStream == null){
            this.diosDataStream = this.dataStreams.getDiosDataStream(context, true);
        }
        this.diosDataStream.write(diosStride);

    }

    /**
     * Returns null when Firestore is disabled, so callers must check before using the task.
     */
    public Task<DocumentReference> addConnectionTimes(ConnectionTimes connectionTimes) {
        if (this.useFirestore) {
            return FirebaseStore.pushNewConnectionTimestampToRecord(this.documentID, connectionTimes);
        }

        return null;
    }


    /**
     * Swaps in a new empty list before handing the full one to the upload, so strides added
     * afterwards go to the next batch and not into the list being sent.
     */
    private void sendStrides() {
        ArrayList<DiosStride> tmp = this.strides;
        this.strides = new ArrayList<DiosStride>();

        FirebaseStore.pushNewDiosStrides(this.documentID, tmp);
    }

    private HashMap<String, Object> getDeviceInfo() {
        HashMap<String, Object> deviceInfo = new HashMap<>();

        deviceInfo.put("versionSDK", Build.VERSION.SDK_INT);
        deviceInfo.put("device", Build.DEVICE);
        deviceInfo.put("model", Build.MODEL);
        deviceInfo.put("product", Build.PRODUCT);

        return deviceInfo;
    }

    private HashMap<String, Object> getApplicationInfo(String versionName, String applicationName) {
        HashMap<String, Object> applicationInfo = new HashMap<>();

        applicationInfo.put("version", versionName);
        applicationInfo.put("name", applicationName);

        return applicationInfo;
    }

    /**
     * Tags are kept as a list in the record map and joined with ';' for the metadata; for example,
     * ["indoor", "test"] becomes "indoor;test". Walking aids go into the record as one map per
     * aid, and into the metadata as their string forms joined with ';'. A null or empty input
     * leaves that key out of both maps.
     */
    private HashMap<String, Object> processMeta(
            ArrayList<String> tags,
            ArrayList<WalkingAid> walkingAids
    ) {
        HashMap<String, Object> recordMeta = new HashMap<>();

        // Add meta data (tags, walkingAids, etc.)
        if (tags != null && tags.size() > 0) {
            record.put("tags", tags);
            // Join tags for the metadata file
            String stringTags = TextUtils.join(";", tags);
            recordMeta.put("tags", stringTags);
        }

        if (walkingAids != null && walkingAids.size() > 0) {
            ArrayList<HashMap<String, Object>> processedWalkingAids = new ArrayList<>();

            // Go through walking aids to convert them to HashMap<String,Object> (Firebase compatible)
            for(WalkingAid walkingAid: walkingAids) {
                processedWalkingAids.add(walkingAid.getHashMap());
            }

            // Save them to firebase if possible and convert them to string for the metadata file
            if (processedWalkingAids.size() > 0) {
                this.record.put("walkingAids", processedWalkingAids);
            }
            String stringWalkingAids = TextUtils.join(";", walkingAids);
            recordMeta.put("walkingAids", stringWalkingAids);
        }

        return recordMeta;
    }

    /**
     * The versions entry is only added when the insole reports at least one version.
     */
    private HashMap<String, Object> getInsoleInfo(Insole insole) {
        HashMap<String, Object> insoleInfo = new HashMap<>();

        insoleInfo.put("macAddress", insole.getMacAddress());
        insoleInfo.put("side", insole.getSide());
        insoleInfo.put("size", insole.getSize());
        insoleInfo.put("name", insole.getDeviceName());
        insoleInfo.put("number", insole.getNumber());
        insoleInfo.put("protocolVersion", insole.getProtocolVersion());

        if( insole.getVersions().size() > 0 ) {
            insoleInfo.put("versions", insole.getVersions());
        }

        return insoleInfo;
    }

    /**
     * Writes to the record map only before start(), because start() is where the map is pushed.
     */
    private void setterWrapper(String key, Object value) {
        if (!this.hasStarted) {
            this.record.put( key, value );
        }
    }

    public Counters getCounters() {
        return this.counters;
    }

    public DataStreams getStreams() {
        return this.dataStreams;
    }

    // Setters
    public void setUseRSSI(boolean useRSSI) {
        this.setterWrapper("useRSSI", useRSSI);
    }

    public void setBleAutoConnect(boolean bleAutoConnect) {
        this.setterWrapper( "bleAutoConnect", bleAutoConnect );
    }
    public StorageReference getStorageReference(String filename){
        return FirebaseStorageUtils.getStorageReference(this.documentID, filename);
    }
    public String getDocumentID() {
        return this.documentID;
    }
}
