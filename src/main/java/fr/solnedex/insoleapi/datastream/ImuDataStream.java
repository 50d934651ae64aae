/*
 * Writes motion samples to a CSV file titled "imu". After the parent's metadata line and the
 * header, each write call adds one row: phone time, the sample's own timestamp, three gyroscope
 * axes, three accelerometer axes, both full-scale settings and the side.
 */
package fr.solnedex.insoleapi.datastream;

import android.content.Context;

import fr.solnedex.insoleapi.models.Insole;

import java.io.IOException;
import java.util.HashMap;

public class ImuDataStream extends InsoleDataStreamWriter {

    public ImuDataStream(Context context, Insole insoleLeft, Insole insoleRight, HashMap<String, Object> deviceMeta, HashMap<String, Object> applicationMeta, String authorId, String documentId, String recordType, String directoryName, HashMap<String, Object> fileMeta, boolean isPublic) throws IOException {
        super(context, "imu", insoleLeft, insoleRight, deviceMeta, applicationMeta, authorId, documentId, recordType, directoryName, fileMeta, isPublic);
        addHeader();
    }

    private void addHeader() throws IOException {
        write(
                "clientTimestamp" +
                        SEP + "timestamp" +
                        SEP + "gyroX" +
                        SEP + "gyroY" +
                        SEP + "gyroZ" +
                        SEP + "acceleroX" +
                        SEP + "acceleroY" +
                        SEP + "acceleroZ" +
                        SEP + "acceleroFs (g)" +
                        SEP + "gyroFs (dps)" +
                        SEP + "side" +
                        ENDLINE);
    }

    /**
     * Each array needs at least three entries; a shorter one throws ArrayIndexOutOfBoundsException
     * before anything is written, and extra entries are ignored.
     */
    public void write(long imuTimestamp, int[] imuGyro, int[] imuAccelero, int acceleroFs, int gyroFs, String side) throws IOException {
        String out = this.getClientTimestamp() + SEP + imuTimestamp + SEP;
        // Because SEP is a String, each + joins text rather than adding the ints.
        out += imuGyro[0] + SEP + imuGyro[1] + SEP + imuGyro[2] + SEP;
        out += imuAccelero[0] + SEP + imuAccelero[1] + SEP + imuAccelero[2] + SEP;
        out += acceleroFs + SEP + gyroFs + SEP;
        out += side + ENDLINE;
        write(out);
    }
}
