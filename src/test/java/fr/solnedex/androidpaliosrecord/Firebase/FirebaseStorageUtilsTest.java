/*
 * Checks that FirebaseStorageUtils.getStorageReference builds records/{id}/{module} for each of
 * six module names and falls back for an unknown one, and that Record.getStorageReference applies
 * the same scheme to its own document id.
 */
package fr.solnedex.androidpaliosrecord.Firebase;

import fr.solnedex.androidpaliosrecord.Record;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * Storage location of a record's module data: records/{recordID}/{module}; an unknown module goes
 * to raw-frequencies.
 */
@RunWith(RobolectricTestRunner.class)
public class FirebaseStorageUtilsTest {

    @Test
    public void eachModuleHasItsLocationUnderTheRecord() {
        for (String module : new String[]{"imu", "capa", "rssi", "battery", "bq", "raw-frequencies"}) {
            assertEquals("/records/r1/" + module, FirebaseStorageUtils.getStorageReference("r1", module).getPath());
        }
        // "imu2" is not one of the six names, so it takes the fallback path.
        assertEquals("/records/r1/raw-frequencies", FirebaseStorageUtils.getStorageReference("r1", "imu2").getPath());

        // The document id is read without calling start.
        Record record = new Record(null, null, "dios", "1", "app", "a", "walk", "unused", null, null, false);
        assertEquals("/records/" + record.getDocumentID() + "/capa", record.getStorageReference(FirebaseUtils.CAPA).getPath());
    }
}
