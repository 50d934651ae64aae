/*
 * Opens an existing CSV file for reading, either by name inside a public Documents subdirectory or
 * by full path. The stream opens in the constructor, so a missing file throws
 * FileNotFoundException there.
 */
package fr.solnedex.insoleapi.datastream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class InsoleDataStreamReader extends InsoleDataStream {

    // Stream
    InputStream stream;

    public InsoleDataStreamReader(String directoryName, String filename) throws FileNotFoundException {
        File directory = getDirectoryFile(directoryName);
        file = new File(directory, filename);
        initStream();
    }

    public InsoleDataStreamReader(String filePath) throws FileNotFoundException {
        file = new File(filePath);
        initStream();
    }

    private void initStream() throws FileNotFoundException {
        stream = new FileInputStream(file);
    }

    /**
     * Each call wraps the same stream in a new reader that uses the platform charset, so readers
     * from one object consume the same bytes. After close, it returns null.
     */
    public BufferedReader getBufferedReader() {
        if (stream == null || isStreamClosed)
            return null;

        return new BufferedReader(new InputStreamReader(stream));
    }


    ////// CLOSE /////////////////////////////////////////////////////////////////////

    public void close() throws IOException {
        if (stream == null || isStreamClosed)
            return;

        stream.close();
        isStreamClosed = true;
    }

}
