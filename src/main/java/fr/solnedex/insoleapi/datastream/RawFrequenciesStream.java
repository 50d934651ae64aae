/*
 * Writes two frequency values per side to a CSV file titled "raw-frequencies", after the parent's
 * metadata line and a header with imuFrequency, capaFrequency and side columns.
 */
package fr.solnedex.insoleapi.datastream;

import android.content.Context;

import fr.solnedex.insoleapi.models.Insole;

import java.io.IOException;
import java.util.HashMap;

public class RawFrequenciesStream extends InsoleDataStreamWriter {

    public RawFrequenciesStream(Context context, Insole insoleLeft, Insole insoleRight, HashMap<String, Object> deviceMeta, HashMap<String, Object> applicationMeta, String authorId, String documentId, String recordType, String directoryName, HashMap<String, Object> fileMeta, boolean isPublic) throws IOException {
        super(context, "raw-frequencies", insoleLeft, insoleRight, deviceMeta, applicationMeta, authorId, documentId, recordType, directoryName, fileMeta, isPublic);
        addHeader();
    }

    private void addHeader() throws IOException {
        write(
                "clientTimestamp" +
                        SEP + "imuFrequency" +
                        SEP + "capaFrequency" +
                        SEP + "side" +
                        ENDLINE);
    }

    /**
     * Both longs print in decimal, and the row has no trailing separator; for example, 100 and 50
     * on the right give "<time>,100,50,right" plus CRLF.
     */
    public void write(long imuFrequency, long capaFrequency, String side) throws IOException {
        write(
                getClientTimestamp() + SEP +
                        imuFrequency + SEP +
                        capaFrequency + SEP +
                        side +
                        ENDLINE
        );
    }
}
