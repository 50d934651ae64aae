/*
 * Writes capacitive samples to a CSV file titled "capa", after the parent's metadata line and this
 * class's header.
 */
package fr.solnedex.insoleapi.datastream;

import android.content.Context;

import fr.solnedex.insoleapi.models.Insole;

import java.io.IOException;
import java.util.HashMap;

public class CapaDataStream extends InsoleDataStreamWriter {

    public CapaDataStream(Context context, Insole insoleLeft, Insole insoleRight, HashMap<String, Object> deviceMeta, HashMap<String, Object> applicationMeta, String authorId, String documentId, String recordType, String directoryName, HashMap<String, Object> fileMeta, boolean isPublic) throws IOException {
        super(context, "capa", insoleLeft, insoleRight, deviceMeta, applicationMeta, authorId, documentId, recordType, directoryName, fileMeta, isPublic);
        addHeader();
    }

    private void addHeader() throws IOException {
        write(
                "clientTimestamp" +
                        SEP + "timestamp" +
                        SEP + "capa" +
                        SEP + "side" +
                        ENDLINE);
    }

    /**
     * Each array entry gets its own field, so a row has as many fields between timestamp and side
     * as the array has entries, while the header names them all "capa". For example, {10, 20, 30}
     * with side "right" gives clientTimestamp, timestamp, 10, 20, 30, right.
     */
    public void write(long timestamp, int[] capa, String side) throws IOException {
        StringBuilder sb = new StringBuilder("");
        sb.append(this.getClientTimestamp());
        sb.append(SEP);
        sb.append(timestamp);
        sb.append(SEP);
        for (int v : capa) {
            sb.append(v);
            sb.append(SEP);
        }
        sb.append(side);
        sb.append(ENDLINE);
        write(sb.toString());
    }
}
