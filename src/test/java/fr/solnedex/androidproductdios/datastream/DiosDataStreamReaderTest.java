package fr.solnedex.androidproductdios.datastream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/**
 * The metrics CSV reader: running averages, steps and duration over the kept rows; comment, empty,
 * short and flagged lines are left out; a header of another width gives an empty result.
 */
public class DiosDataStreamReaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A 64-column row of zeros with an empty flag (column 27), then the given column/value pairs. */
    private static String row(Object... columnsAndValues) {
        String[] cells = new String[64];
        Arrays.fill(cells, "0");
        cells[27] = "";
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            cells[(Integer) columnsAndValues[i]] = columnsAndValues[i + 1].toString();
        }
        return String.join(",", cells);
    }

    private String file(String... lines) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), (String.join("\r\n", lines) + "\r\n").getBytes());
        return file.getPath();
    }

    @Test
    public void averagesKeptRowsAndSkipsCommentEmptyShortAndFlaggedLines() throws Exception {
        String header = row();
        String path = file(
                "#versionCSV=7,authorId=a,recordType=six-minutes,startTime=1",
                "",
                header,
                // side 2, stride length 3, heel strike 1 at 5, toe off 7, duration 8, velocity 9, cadence 10
                row(2, "left", 3, 1.0, 5, 1000, 7, 1600, 8, 1000, 9, 1.0, 10, 100),
                // with asymmetry data (19, 23, 25 not zero): single/double support 21/22 averaged
                row(2, "right", 3, 1.4, 5, 1500, 7, 2300, 8, 1100, 9, 1.4, 10, 110, 19, 300, 21, 40, 22, 20, 23, 10, 25, 2),
                row(2, "left", 3, 9.0, 9, 9.0).substring(2),
                row(2, "right", 3, 9.0, 9, 9.0, 27, "Micro step"),
                "# a comment",
                row(2, "left", 3, 1.2, 5, 2000, 7, 3000, 8, 1200, 9, 1.3, 10, 120));

        DiosDataStreamRead read = new DiosDataStreamReader(path).read();
        assertEquals(3, read.getNumberStride());
        assertEquals(2, read.getNumberStep());
        assertEquals(1, read.getAsymmetryCounter());
        assertEquals(2000, read.getRecordDuration());
        assertEquals(3.7f / 3, read.getVelocity(), 1e-5);
        assertEquals(110f, read.getCadence(), 1e-4);
        assertEquals(2, read.getLeft().getCounter());
        assertEquals(1.1f, read.getLeft().getStrideLength(), 1e-5);
        assertEquals(1100f, read.getLeft().getStrideDuration(), 1e-3);
        assertEquals(1.4f, read.getRight().getStrideLength(), 1e-5);
        assertEquals(40f, read.getRight().getSingleSupportPercentage(), 1e-5);
        assertEquals(0.3f, read.getAsymmetryStrideLength(), 1e-5);
        assertEquals("six-minutes", new DiosDataStreamReader(path).readRecordType());
    }

    @Test
    public void headerOfAnotherWidthGivesNoStride() throws Exception {
        String path = file("#recordType=walk", "a,b,c", row(2, "left", 3, 1.0, 9, 1.0, 10, 100));
        DiosDataStreamRead read = new DiosDataStreamReader(path).read();
        assertEquals(0, read.getNumberStride());
        assertEquals(0f, read.getVelocity(), 0);
    }
}
