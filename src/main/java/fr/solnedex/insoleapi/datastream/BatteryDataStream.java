/*
 * Writes battery readings to a CSV file titled "battery": first the metadata line from the parent,
 * then a header, then one row per write call.
 */
package fr.solnedex.insoleapi.datastream;

import android.content.Context;

import fr.solnedex.insoleapi.models.Insole;

import java.io.IOException;
import java.util.HashMap;

public class BatteryDataStream extends InsoleDataStreamWriter {

    public BatteryDataStream(Context context, Insole insoleLeft, Insole insoleRight, HashMap<String, Object> deviceMeta, HashMap<String, Object> applicationMeta, String authorId, String documentId, String recordType, String directoryName, HashMap<String, Object> fileMeta, boolean isPublic) throws IOException {
        super(context, "battery", insoleLeft, insoleRight, deviceMeta, applicationMeta, authorId, documentId, recordType, directoryName, fileMeta, isPublic);
        // The header follows the metadata line written by the parent constructor.
        addHeader();
    }

    private void addHeader() throws IOException {
        write(
                "clientTimestamp" +
                        SEP + "SOC" +
                        SEP + "Manual SOC" +
                        SEP + "voltage" +
                        SEP + "current" +
                        SEP + "side" +
                        ENDLINE);
    }

    /**
     * Fields go out in header order: phone time, soc, manualSoc, voltage, current, side. The float
     * voltage uses Java's default float text, so 3.7f becomes "3.7"; nothing is rounded or padded.
     */
    public void write(int soc, int manualSoc, float voltage, int current, String side) throws IOException {
        write(
                this.getClientTimestamp() + SEP +
                        soc + SEP +
                        manualSoc + SEP +
                        voltage + SEP +
                        current + SEP +
                        side +
                        ENDLINE);
    }
}
