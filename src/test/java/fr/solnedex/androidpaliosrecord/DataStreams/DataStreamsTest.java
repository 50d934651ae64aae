/*
 * Writes record files through DataStreams and checks their exact text. The first test builds a
 * metrics stream for a left and a right insole and writes three strides. It then checks the meta
 * line, the 64-column header and selected cells, reads averages back with DiosDataStreamReader,
 * and lets delete remove the file. The second test writes one row to each of six other streams and
 * checks that every file lands in the app's external files directory with a meta line, a header
 * and one row. Both tests read files through lines, which insists on CRLF endings.
 */
package fr.solnedex.androidpaliosrecord.DataStreams;

import android.content.Context;

import fr.solnedex.androidproductdios.datastream.DiosDataStreamRead;
import fr.solnedex.androidproductdios.datastream.DiosDataStreamReader;
import fr.solnedex.androidproductdios.datastream.DiosDataStreamWriter;
import fr.solnedex.androidproductdios.datastream.Strides;
import fr.solnedex.insoleapi.datastream.InsoleDataStream;
import fr.solnedex.insoleapi.datastream.InsoleDataStreamWriter;
import fr.solnedex.insoleapi.models.Insole;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * L8: the record files, one per stream: meta line, header, rows; the metrics file read back.
 */
@RunWith(RobolectricTestRunner.class)
public class DataStreamsTest {

    /**
     * The Robolectric application context provides the external files directory that the
     * non-metric streams use.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** The file's lines; each must end with CRLF. */
    static String[] lines(String path) throws Exception {
        // String.split drops trailing empty strings, so after the CRLF check a file of n
        // terminated lines yields exactly n entries.
        String text = new String(Files.readAllBytes(new File(path).toPath()));
        assertTrue(text.endsWith("\r\n"));
        return text.split("\r\n");
    }

    private static HashMap<String, Object> map(String key, Object value) {
        HashMap<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    @Test
    public void metricsFileHoldsMetaHeaderAndRowsAndReadsBackIntoAverages() throws Exception {
        // A random directory name keeps separate runs from reading each other's files.
        String directory = "L8-" + UUID.randomUUID();
        Insole left = new Insole("AA:BB:CC:00:00:01", "SolneDex 12 40L", 40, "left");
        Insole right = new Insole("AA:BB:CC:00:00:02", "SolneDex 13 40R", 40, "right");
        // The maps supply the device model, the application name and extra meta fields, which
        // appear as device_model=X1, application_name=app and meta_tags=a;b.
        DataStreams streams = new DataStreams(left, right, map("model", "X1"), map("name", "app"),
                "author1", "doc1", "walk", directory, map("tags", "a;b"));

        DiosDataStreamWriter writer = streams.getDiosDataStream(context, true);
        // 1.25 m in 1000 ms, then 1.5 m in 1000 ms; the third stride is flagged (micro step).
        writer.write(Strides.stride0("left", 1.25f, 1000, 1600, 2000));
        writer.write(Strides.stride1("right", 1.5f, 1500, 2100, 2500, 0));
        // A length of 9 m would distort the averages if this flagged stride were counted.
        writer.write(Strides.stride1("left", 9f, 2000, 2600, 3000, 1));
        // The files are read only after closes has run.
        streams.closes(context);

        File file = new File(writer.getPath());
        assertEquals(InsoleDataStream.getDirectoryFile(directory), file.getParentFile());
        assertTrue(file.getName().endsWith("_metrics.csv"));
        String[] lines = lines(file.getPath());
        // One meta line, one header line and one row per stride.
        assertEquals(5, lines.length);
        assertTrue(lines[0], lines[0].startsWith("#versionCSV=7,authorId=author1,documentId=doc1,device_model=X1,application_name=app,recordType=walk,startTime="));
        for (String field : new String[]{",meta_tags=a;b", ",insole_left_name=SolneDex 12 40L",
                ",insole_left_macAddress=AA:BB:CC:00:00:01", ",insole_right_number=13", ",insole_right_size=40"}) {
            assertTrue(field, lines[0].contains(field));
        }
        String[] header = lines[1].split(",");
        assertEquals(64, header.length);
        assertEquals("clientTimestamp (ms)", header[0]);
        assertEquals("strideElevation (cm)", header[26]);
        assertEquals("cop15", header[63]);

        // The -1 limit keeps trailing empty cells, so a row whose last columns are blank still
        // splits into 64 values.
        String[] row0 = lines[2].split(",", -1);
        assertEquals(64, row0.length);
        assertEquals("left", row0[2]);
        assertEquals("1.25", row0[3]);
        assertEquals("1.25", row0[9]);
        // Cadence for a 1000 ms stride: 60000 / 1000 strides per minute times 2 steps gives 120.0.
        assertEquals("120.0", row0[10]);
        // A stride0 row leaves columns 26, 28, 47 and 63 blank; concatenating them checks all four
        // at once.
        assertEquals("", row0[26] + row0[28] + row0[47] + row0[63]);
        String[] row1 = lines[3].split(",", -1);
        assertEquals(64, row1.length);
        assertEquals("1000.0", row1[8]);
        // stride1 fills the extra columns, among them elevation 5 at 26 and cop15 116 at 63, while
        // 27 and 28 stay empty for an unflagged stride.
        assertArrayEquals(new String[]{"5", "", "", "1", "14", "14", "18", "101", "116"}, new String[]{
                row1[26], row1[27], row1[28], row1[29], row1[42], row1[43], row1[47], row1[48], row1[63]});
        // The flagged third stride prints "Micro step" in column 27.
        assertEquals("Micro step", lines[4].split(",", -1)[27]);

        // Read back: the flagged stride is left out of the averages.
        DiosDataStreamRead read = new DiosDataStreamReader(file.getName(), directory).read();
        assertEquals(2, read.getNumberStride());
        assertEquals(1, read.getNumberStep());
        // Velocity averages only the two unflagged strides: (1.25 + 1.5) / 2 = 1.375; both last
        // 1000 ms, so cadence stays 120.
        assertEquals(1.375f, read.getVelocity(), 1e-5);
        assertEquals(120f, read.getCadence(), 1e-5);
        assertEquals(1.25f, read.getLeft().getStrideLength(), 1e-5);
        assertEquals(1.5f, read.getRight().getStrideLength(), 1e-5);
        assertEquals(1000f, read.getRight().getStrideDuration(), 1e-5);
        // The path constructor reads the record type back from the meta line alone.
        assertEquals("walk", new DiosDataStreamReader(file.getPath()).readRecordType());

        streams.delete();
        assertFalse(file.exists());
    }

    @Test
    public void otherStreamsWriteHeaderAndRowsToPrivateFiles() throws Exception {
        // With no insoles and empty maps the meta line keeps only the version, ids, record type
        // and start time, as the regex below requires.
        DataStreams streams = new DataStreams(null, null, new HashMap<>(), new HashMap<>(),
                "a", "d", "walk", "unused", new HashMap<>());
        // The files checked are those of these six writers, and the rows written through the later
        // getter calls appear in them.
        InsoleDataStreamWriter[] writers = {
                streams.getCapaDataStream(context, false), streams.getImuDataStream(context, false),
                streams.getRssiDataStream(context), streams.getBatteryDataStream(context),
                streams.getBqDataStream(context), streams.getRawFrequenciesStream(context)};
        streams.getCapaDataStream(context, false).write(7L, new int[]{1, 2}, "left");
        streams.getImuDataStream(context, false).write(8L, new int[]{1, 2, 3}, new int[]{4, 5, 6}, 16, 2000, "right");
        streams.getRssiDataStream(context).write(-60, "left");
        streams.getBatteryDataStream(context).write(80, 79, 3.7f, -12, "right");
        // The bq values print as hex, 26 as 1a and 255 as ff; only the two given registers get
        // cells, although the header names twelve.
        streams.getBqDataStream(context).write(new int[]{26, 255}, "left");
        streams.getRawFrequenciesStream(context).write(100, 50, "right");
        streams.closes(context);

        // Each entry holds a file suffix, the exact header, and the row after its client
        // timestamp, which the loop matches as leading digits.
        String[][] expected = {
                {"_capa.csv", "clientTimestamp,timestamp,capa,side", ",7,1,2,left"},
                {"_imu.csv", "clientTimestamp,timestamp,gyroX,gyroY,gyroZ,acceleroX,acceleroY,acceleroZ,acceleroFs (g),gyroFs (dps),side", ",8,1,2,3,4,5,6,16,2000,right"},
                {"_rssi.csv", "clientTimestamp,rssi,side", ",-60,left"},
                {"_battery.csv", "clientTimestamp,SOC,Manual SOC,voltage,current,side", ",80,79,3.7,-12,right"},
                {"_bq.csv", "clientTimestamp,status_shipmode_reg,faults_faultmasks_reg,tscontrol_status_reg,fastcharge_ctl_reg,chargeterm_i2caddr_reg,batt_voltage_ctl_reg,system_vout_ctl_reg,loadsw_ldo_ctl_reg,push_btn_ctl_reg,ilimit_uvlo_ctl_reg,batt_volt_monitor_reg,vin_dpm_timer_reg,side", ",1a,ff,left"},
                {"_raw-frequencies.csv", "clientTimestamp,imuFrequency,capaFrequency,side", ",100,50,right"}};
        for (int i = 0; i < writers.length; i++) {
            File file = new File(writers[i].getPath());
            assertEquals(context.getExternalFilesDir(null), file.getParentFile());
            assertTrue(file.getName(), file.getName().endsWith(expected[i][0]));
            String[] lines = lines(file.getPath());
            assertEquals(3, lines.length);
            assertTrue(lines[0], lines[0].matches("#versionCSV=7,authorId=a,documentId=d,recordType=walk,startTime=\\d+"));
            assertEquals(expected[i][1], lines[1]);
            assertTrue(lines[2], lines[2].matches("\\d+" + expected[i][2]));
        }
    }
}
