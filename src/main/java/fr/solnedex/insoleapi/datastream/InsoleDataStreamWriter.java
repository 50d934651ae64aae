/*
 * Base for the CSV writers. The constructor picks a private or public directory, creates a file
 * named from the current time and a title, and writes one metadata line. Subclasses then write
 * their header and rows through write(String), which does nothing once the stream is closed.
 * close(Context) flushes and closes the file and, for public files only, asks the media scanner to
 * index it.
 */
package fr.solnedex.insoleapi.datastream;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import fr.solnedex.insoleapi.models.Insole;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class InsoleDataStreamWriter extends InsoleDataStream {

    // Tell if the file is public or private
    boolean isPublic;

    // Stream
    OutputStream stream;

    public InsoleDataStreamWriter(Context context, String title, Insole insoleLeft, Insole insoleRight, HashMap<String, Object> deviceMeta, HashMap<String, Object> applicationMeta, String authorId, String documentId, String recordType, String directoryName, HashMap<String, Object> fileMeta, boolean isPublic) throws IOException {
        // Locale.US keeps the name's digits the same on every device locale. The name is time +
        // "_" + title + ".csv", to the second, so two streams with the same title opened in the
        // same second get the same file, and the second one truncates it.
        String time = new SimpleDateFormat(dateFormat, Locale.US).format(new Date());

        this.isPublic = isPublic;

        // Create file name
        String filename = time + "_" + title + ".csv";

        // Get directory file name
        File directory;
        // Private files go in the app's external files directory; public ones go in the named
        // Documents subdirectory, which is created if absent.
        if(!isPublic)
            directory = context.getExternalFilesDir(null);
        else
            directory = getDirectoryFile(directoryName);

        file = new File(directory, filename);
        // The stream must be open before addMeta, since write skips output while it is null.
        stream = new FileOutputStream(file);

        addMeta(insoleLeft, insoleRight, deviceMeta, applicationMeta, authorId, documentId, recordType, fileMeta);

    }

    /**
     * Builds a single line: #versionCSV, authorId and documentId, then the prefixed map entries,
     * recordType, startTime and each insole that is present. Each map must be non-null but may be
     * empty, and entries follow HashMap order, which is not fixed.
     */
    private void addMeta(Insole insoleLeft, Insole insoleRight, HashMap<String, Object> deviceMeta, HashMap<String, Object> applicationMeta, String authorId, String documentId, String recordType, HashMap<String, Object> fileMeta) throws IOException {
        String meta = "#versionCSV=" + VERSION_CSV + SEP;
        meta += "authorId=" + authorId + SEP;
        // No trailing SEP here because addHashMap puts SEP before each entry; a device entry
        // model=X adds ",device_model=X".
        meta += "documentId=" + documentId;
        meta += addHashMap(deviceMeta, "device");
        meta += addHashMap(applicationMeta, "application");
        meta += SEP + "recordType=" + recordType + SEP;
        meta += "startTime=" + System.currentTimeMillis();
        meta += addHashMap(fileMeta, "meta");

        if (insoleLeft != null)
            meta += addInsoleMeta(insoleLeft, "left");

        if (insoleRight != null)
            meta += addInsoleMeta(insoleRight, "right");

        meta += ENDLINE;
        write(meta);
    }

    private String addHashMap(HashMap<String, Object> meta, String header) {
        StringBuilder sb = new StringBuilder("");
        for (Map.Entry<String, Object> entry : meta.entrySet()) {
            sb.append(SEP);
            sb.append(header);
            sb.append("_");
            sb.append(entry.getKey());
            sb.append("=");
            sb.append(entry.getValue());
        }
        return sb.toString();
    }

    private String addInsoleMeta(Insole insole, String insoleSide) {
        // Insole metadata
        String insoleMeta = "insole_" + insoleSide + "_";
        String meta = "";

        HashMap<String, Object> versions = insole.getVersions();
        // The versions map must not be null. When it is empty the versions block is skipped, and
        // any absent key prints as "null". protocolVersion is written both here and in the block
        // below.
        if (versions.size() > 0) {
            meta += SEP + insoleMeta + "versions_firmware=" + versions.get("firmware");
            meta += SEP + insoleMeta + "versions_atmel=" + versions.get("atmel");
            meta += SEP + insoleMeta + "versions_hardware=" + versions.get("hardware");
            meta += SEP + insoleMeta + "versions_algoHash=" + versions.get("algoHash");
            meta += SEP + insoleMeta + "versions_firmwareMode=" + versions.get("firmwareMode");
            meta += SEP + insoleMeta + "versions_productID=" + versions.get("productID");
            meta += SEP + insoleMeta + "versions_protocolVersion=" + insole.getProtocolVersion();
            meta += SEP + insoleMeta + "versions_testNumber=" + versions.get("testNumber");
        }

        meta += SEP + insoleMeta + "name=" + insole.getDeviceName();
        meta += SEP + insoleMeta + "macAddress=" + insole.getMacAddress();
        meta += SEP + insoleMeta + "protocolVersion=" + insole.getProtocolVersion();
        meta += SEP + insoleMeta + "number=" + insole.getNumber();
        meta += SEP + insoleMeta + "size=" + insole.getSize();

        return meta;
    }


    private static final int VERSION_CSV = 7;

    public void write(String line) throws IOException {
        if (stream == null || isStreamClosed)
            return;

        // Bytes use the platform default charset.
        stream.write(line.getBytes());
    }

    public void close(Context context) throws IOException {
        if (stream == null || isStreamClosed)
            return;

        stream.flush();
        stream.close();
        isStreamClosed = true;

        // Later calls return at the first check, so the broadcast is sent at most once.
        if(isPublic) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(file);
            intent.setData(contentUri);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Removes the file without closing the stream; returns false if the file was not removed.
     */
    public boolean delete() {
        return file.delete();
    }
}
