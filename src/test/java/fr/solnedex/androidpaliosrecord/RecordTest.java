/*
 * Drives Record through start, stride intake, connection times and stop, then reads back the
 * Firestore documents and the metrics file it produced. Helpers reach records/{id} and its
 * subcollections, and give each stride a distinct client timestamp so that every stride becomes
 * its own document. The first test checks the record document, insoles, strides, connection times,
 * counters and organisation link. The second checks that strides go up 400 at a time with the
 * remainder sent at stop. The third passes false as the last argument, so nothing reaches
 * Firestore and dismiss removes the file.
 */
package fr.solnedex.androidpaliosrecord;

import android.content.Context;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import fr.solnedex.androidpaliosrecord.Models.WalkingAid;
import fr.solnedex.androidproductdios.datastream.Strides;
import fr.solnedex.androidproductdios.models.DiosStride;
import fr.solnedex.insoleapi.datastream.InsoleDataStream;
import fr.solnedex.insoleapi.models.Insole;
import fr.solnedex.insoleapi.utils.ConnectionTimes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * L9: a record's upload, read back from the Firestore stand-in, and its metrics file.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * stride() increments this once per stride, starting from the current time.
     */
    private long nextClientTimestamp = System.currentTimeMillis();

    private static DocumentReference record(String id) {
        return FirebaseFirestore.getInstance().collection("records").document(id);
    }

    private static List<DocumentSnapshot> documents(String id, String collection) {
        // Task.getResult throws if the task has not completed, so these reads expect Firestore to
        // have answered by the time they run.
        return record(id).collection(collection).get().getResult().getDocuments();
    }

    private static int number(DocumentSnapshot document, String field) {
        // Firestore hands back whole numbers as Long, so values are read through Number to compare
        // with ints.
        return ((Number) document.get(field)).intValue();
    }

    /** A 1 s stride with its own client time, so that its Firestore id is its own. */
    private DiosStride stride(String side) {
        DiosStride stride = Strides.stride0(side, 1.25f, 1000, 1600, 2000);
        stride.updateClientTimestamp(5000, nextClientTimestamp++);
        return stride;
    }

    /** The only file of the record's directory. */
    private static File onlyFile(String directory) {
        // Asserting exactly one file also checks that no other stream wrote into the record's
        // directory.
        File[] files = InsoleDataStream.getDirectoryFile(directory).listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void recordIsUploadedFromStartToStop() throws Exception {
        String directory = "L9-" + UUID.randomUUID();
        String orga = "orga-" + UUID.randomUUID();
        Insole left = new Insole("AA:BB:CC:00:00:01", "SolneDex 12 40L", 40, "left");
        Insole right = new Insole("AA:BB:CC:00:00:02", "SolneDex 13 40R", 40, "right");
        WalkingAid stick = new WalkingAid();
        // Type 0 is written as walking_stick and type 3 as walker; setLeftSide(true) yields left
        // true and right false.
        stick.setType(0);
        stick.setLeftSide(true);
        stick.setNotes("a b");
        // A walker whose notes were never set is written with empty notes.
        WalkingAid walker = new WalkingAid();
        walker.setType(3);
        Record record = new Record(left, right, "dios", "2.3.0", "lokara", "author1", "walk", directory,
                new ArrayList<>(Arrays.asList("t1", "t2")), new ArrayList<>(Arrays.asList(stick, walker)), true);
        // useRSSI, set before start, is written to the document, while bleAutoConnect, set after
        // start, is not, as checked below.
        record.setUseRSSI(true);
        record.start();
        record.setBleAutoConnect(true);
        String id = record.getDocumentID();

        DocumentSnapshot document = record(id).get().getResult();
        assertEquals("dios", document.get("type"));
        assertEquals("walk", document.get("recordType"));
        assertEquals("author1", document.get("authorId"));
        assertTrue(document.get("startTime") instanceof Long);
        assertEquals("2.3.0", ((Map<?, ?>) document.get("application")).get("version"));
        assertEquals(Arrays.asList("t1", "t2"), document.get("tags"));
        HashMap<String, Object> aid = new HashMap<>();
        aid.put("type", "walking_stick");
        aid.put("left", true);
        aid.put("right", false);
        aid.put("notes", "a b");
        // Copying aid keeps right false, so only type, left and notes differ for the walker.
        HashMap<String, Object> walkerAid = new HashMap<>(aid);
        walkerAid.put("type", "walker");
        walkerAid.put("left", false);
        walkerAid.put("notes", "");
        assertEquals(Arrays.asList(aid, walkerAid), document.get("walkingAids"));
        assertEquals(true, document.get("useRSSI"));
        assertFalse(document.getData().containsKey("bleAutoConnect"));

        List<DocumentSnapshot> insoles = documents(id, "insoles");
        assertEquals(2, insoles.size());
        // Insole documents are keyed by mac address, and each stores side, number and size.
        assertEquals("AA:BB:CC:00:00:01", insoles.get(0).getId());
        assertEquals("left", insoles.get(0).get("side"));
        assertEquals(12, number(insoles.get(0), "number"));
        assertEquals(40, number(insoles.get(1), "size"));
        assertEquals("right", insoles.get(1).get("side"));

        record.newDiosStride(stride("left"), context);
        record.newDiosStride(stride("right"), context);
        record.newDiosStride(stride("left"), context);
        ConnectionTimes times = new ConnectionTimes("left");
        times.setConnectedTimestamp();
        record.addConnectionTimes(times);
        // Before stop, no stride has been uploaded.
        assertTrue(documents(id, "dios").isEmpty());

        record.stop(context, orga, "patient1");
        List<DocumentSnapshot> strides = documents(id, "dios");
        assertEquals(3, strides.size());
        HashSet<Integer> indexes = new HashSet<>();
        // Collecting into a set accepts the three stride documents in any order.
        for (DocumentSnapshot stride : strides) indexes.add(number(stride, "index"));
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), indexes);
        List<DocumentSnapshot> connections = documents(id, "connectionTimestamp");
        assertEquals(1, connections.size());
        assertEquals("left", connections.get(0).get("side"));
        assertEquals(times.getConnectedTimestamp(), connections.get(0).get("connectedTimestamp"));

        document = record(id).get().getResult();
        // Three strides give 2 left and 1 right, while the zero total and IMU counters are left
        // out.
        assertEquals(2, number(document, "counterLeftStride"));
        assertEquals(1, number(document, "counterRightStride"));
        assertTrue(document.get("stopTime") instanceof Long);
        assertFalse(document.getData().containsKey("counterStride"));
        assertFalse(document.getData().containsKey("counterLeftIMU"));
        // With an organisation, stop writes a link under organisations/{orga}/records/{id} that
        // carries the patient id.
        assertEquals("patient1", FirebaseFirestore.getInstance().collection("organisations").document(orga)
                .collection("records").document(id).get().getResult().getString("patientId"));

        // The metrics file: its meta line carries the record's id, tags and walking aids.
        String meta = new String(Files.readAllBytes(onlyFile(directory).toPath())).split("\r\n")[0];
        // Walking aids are written as type/left/right/notes, joined by ';'; true prints as 1 and
        // false as empty, and "a b" becomes "a+b".
        for (String field : new String[]{",documentId=" + id + ",", ",meta_tags=t1;t2", ",meta_walkingAids=walking_stick/1//a+b;walker///"}) {
            assertTrue(meta, meta.contains(field));
        }
    }

    @Test
    public void stridesGoUpInBatchesOf400AndTheRestAtStop() throws Exception {
        Record record = new Record(null, null, "dios", "2.3.0", "lokara", "author1", "walk",
                "L9-" + UUID.randomUUID(), null, null, true);
        record.start();
        String id = record.getDocumentID();
        // 399 alternating strides starting left: 200 left and 199 right, none uploaded yet.
        for (int i = 0; i < 399; i++) record.newDiosStride(stride(i % 2 == 0 ? "left" : "right"), context);
        assertTrue(documents(id, "dios").isEmpty());
        // The 400th stride sends a batch of all 400.
        record.newDiosStride(stride("right"), context);
        assertEquals(400, documents(id, "dios").size());
        // The 401st stride waits, because it does not fill a new batch.
        record.newDiosStride(stride("left"), context);
        assertEquals(400, documents(id, "dios").size());

        // With an empty organisation no link is written, as the last check shows; the waiting
        // stride still goes up.
        record.stop(context, "", "patient1");
        assertEquals(401, documents(id, "dios").size());
        assertTrue(documents(id, "insoles").isEmpty());
        DocumentSnapshot document = record(id).get().getResult();
        // 200 + 1 left and 199 + 1 right.
        assertEquals(201, number(document, "counterLeftStride"));
        assertEquals(200, number(document, "counterRightStride"));
        // Null tags produce no tags field.
        assertFalse(document.getData().containsKey("tags"));
        assertFalse(FirebaseFirestore.getInstance().collection("organisations").document("")
                .collection("records").document(id).get().getResult().exists());
    }

    @Test
    public void withoutFirestoreOnlyTheFileIsWrittenAndDismissDeletesIt() throws Exception {
        String directory = "L9-" + UUID.randomUUID();
        Record record = new Record(new Insole("AA:BB:CC:00:00:01", "SolneDex 12 40L", 40, "left"), null,
                "dios", "2.3.0", "lokara", "author1", "walk", directory, null, null, false);
        record.start();
        record.newDiosStride(stride("left"), context);
        // In this mode addConnectionTimes returns null.
        assertNull(record.addConnectionTimes(new ConnectionTimes("left")));
        assertEquals(1, record.getCounters().getStrideCounter().getValue());
        assertFalse(record(record.getDocumentID()).get().getResult().exists());
        File file = onlyFile(directory);
        // Meta line, header and one stride row.
        assertEquals(3, new String(Files.readAllBytes(file.toPath())).split("\r\n").length);

        record.dismiss(context);
        assertFalse(file.exists());
    }
}
