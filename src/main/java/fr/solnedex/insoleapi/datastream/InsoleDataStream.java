package fr.solnedex.insoleapi.datastream;

import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * Holds the file, separators and closed flag shared by the readers and writers.
 */
abstract public class InsoleDataStream {

    // Log tag
    private static final String TAG = "InsoleDataStream";

    // Date Format used in the files path and name
    public static final String dateFormat = "yyyy-MM-dd_HH-mm-ss";

    // Stream detail
    File file;
    protected boolean isStreamClosed = false;
    protected String SEP = ",";
    /**
     * Every line ends in CRLF, including the meta and header lines.
     */
    protected String ENDLINE = "\r\n";

    /**
     * Get the current timestamp
     * @return the current timestamp
     */
    long getClientTimestamp() {
        return System.currentTimeMillis();
    }

    /**
     * Get the chosen directory inside the public documents directory. Create it if does not exist.
     * @param directoryName name of the directory
     * @return the directory
     */
    public static File getDirectoryFile(String directoryName) {
        // A failed mkdirs is only logged and the directory is still returned, so opening a file in
        // it then fails.
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        File directory = new File(path, directoryName);
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                Log.e(TAG, "Directory not created");
            }
        }

        return directory;
    }

    public boolean isStreamClosed() {
        return isStreamClosed;
    }


    public String getPath() {
        // file is set by the subclass constructors.
        return file.getPath();
    }
}
