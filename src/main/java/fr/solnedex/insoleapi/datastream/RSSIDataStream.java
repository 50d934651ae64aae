/*
 * Writes signal strength readings to a CSV file titled "rssi": the parent writes the metadata
 * line, then a header, then one row per write call.
 */
package fr.solnedex.insoleapi.datastream;

import android.content.Context;

import fr.solnedex.insoleapi.models.Insole;

import java.io.IOException;
import java.util.HashMap;

public class RSSIDataStream extends InsoleDataStreamWriter {

    public RSSIDataStream(Context context, Insole insoleLeft, Insole insoleRight, HashMap<String, Object> deviceMeta, HashMap<String, Object> applicationMeta, String authorId, String documentId, String recordType, String directoryName, HashMap<String, Object> fileMeta, boolean isPublic) throws IOException {
        super(context, "rssi", insoleLeft, insoleRight, deviceMeta, applicationMeta, authorId, documentId, recordType, directoryName, fileMeta, isPublic);
        // The header must come after the metadata line written by super.
        addHeader();
    }

    private void addHeader() throws IOException {
        write(
                "clientTimestamp" +
                        SEP + "rssi" +
                        SEP + "side" +
                        ENDLINE);
    }

    /**
     * A row is phone time, rssi and side; for example, -60 on the left gives "<time>,-60,left"
     * plus CRLF.
     */
    public void write(int rssi, String side) throws IOException {
        write(
                getClientTimestamp() + SEP +
                        rssi + SEP +
                        side +
                        ENDLINE
        );
    }
}
