/*
 * Reads a comma-separated record file and folds its valid rows into a DiosDataStreamRead, or finds
 * the recordType entry in its first '#' line. Each method opens its own reader with
 * getBufferedReader and closes it itself.
 */
package fr.solnedex.androidproductdios.datastream;

import fr.solnedex.insoleapi.datastream.InsoleDataStreamReader;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DiosDataStreamReader extends InsoleDataStreamReader {

    /**
     * Both the header and every data row must split into exactly this many fields.
     */
    private static final int nbElementsPerRow = 64;

    public DiosDataStreamReader(String csvFilePath) throws FileNotFoundException {
        super(csvFilePath);
    }

    public DiosDataStreamReader(String csvFileName, String directory) throws FileNotFoundException {
        super(directory, csvFileName);
    }

    public DiosDataStreamRead read() throws IOException {
        Boolean isHeader = true;
        DiosDataStreamRead res = new DiosDataStreamRead();

        BufferedReader csvReader = getBufferedReader();
        // With no reader, an empty result is returned and all counts and means stay zero.
        if (csvReader == null) return res;


        // Loop through rows but the header
        while (true) {
            String line = csvReader.readLine();
            if (line == null) break;
            // Blank and '#' lines are skipped before the header is checked, so metadata lines may
            // come before it.
            if (line.length() == 0) continue;
            if (line.charAt(0) == '#') continue;

            // Retrieve the columns
            if (isHeader) {
                // Without a limit, split drops trailing empty fields, so a header ending in commas
                // can fail the length check; "a,b," gives 2 fields here but 3 with the -1 limit
                // used for data rows.
                String[] rawData = line.split(",");

                // In case the records are not on same format
                if (isIncorrectRowLength(rawData.length)) {
                    // A header of the wrong width stops the whole read and returns the empty
                    // result.
                    csvReader.close();
                    return res;
                }

                isHeader = false;
            } else {
                String[] rawData = line.split(",", -1);

                // In case the records are not on same format
                if (isIncorrectRowLength(rawData.length)) continue;

                // Column 27 decides, through shouldSkip, whether a well-formed row is left out.
                if (UtilsDataStream.shouldSkip(rawData[27])) continue;

                res.update(rawData);
            }
        }

        csvReader.close();
        return res;
    }

    public String readRecordType() throws IOException {
        String res = "";
        BufferedReader csvReader = getBufferedReader();
        if (csvReader == null) return res;

        // Loop through rows to find record category
        while (true) {
            String line = csvReader.readLine();
            if (line == null) break;
            if (line.length() == 0) continue;
            if (line.charAt(0) == '#') {
                // For "#a=1,recordType=test" the entries are "a=1" and "recordType=test", and the
                // result is "test".
                String[] categories = line.substring(1).split(",");
                for (String categorie : categories) {
                    if (categorie.startsWith("recordType")) {
                        res = categorie.split("=")[1];
                        break;
                    }
                }
                // Only the first '#' line is searched; if it has no recordType entry, the result
                // stays "".
                break;
            }
        }

        csvReader.close();
        return res;
    }

    private boolean isIncorrectRowLength(int number) {
        return number != nbElementsPerRow;
    }

}
