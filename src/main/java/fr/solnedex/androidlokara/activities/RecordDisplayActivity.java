/*
 * Shows the metrics of one recorded session, read from the file named by the "record-filename"
 * extra. onCreate opens a DiosDataStreamReader, reads the whole stream into a DiosDataStreamRead,
 * and closes the reader at once. A missing file name, a missing file or a read error ends the
 * screen. A record with zero strides shows a "no metrics" message. Any other record fills the text
 * views from the parsed data. onDestroy closes the reader in case a failed read left it open.
 */
package fr.solnedex.androidlokara.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import fr.solnedex.androidlokara.R;
import fr.solnedex.androidlokara.fragments.ListRecordsFragment;
import fr.solnedex.androidproductdios.datastream.DiosDataStreamRead;
import fr.solnedex.androidproductdios.datastream.DiosDataStreamReader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

public class RecordDisplayActivity extends AppCompatActivity {

    /**
     * Kept as a field so onDestroy can close it if read() threw before the close in onCreate ran.
     */
    private DiosDataStreamReader diosDataStreamReader;
    /**
     * Parsed record; it is set only when read() succeeds, and updateDisplay reads all its metrics
     * from here.
     */
    private DiosDataStreamRead diosDataStreamRead;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_record_display);
        this.setTitle(R.string.app_name);

        String filename = this.getIntent().getStringExtra("record-filename");
        String recordType = this.getIntent().getStringExtra("record-type");
        // Both a missing extra and an empty string end the screen before any file access.
        if (filename == null || filename.length() == 0) {
            this.finish();
        } else {

            // finish() does not stop onCreate, so each failure branch also returns; otherwise the
            // code below would use a null reader or record.
            try {
                diosDataStreamReader = new DiosDataStreamReader(filename);
            } catch (FileNotFoundException e) {
                Crashlytics.logException(e);
                this.finish();
                return;
            }

            try {
                diosDataStreamRead = diosDataStreamReader.read();
                diosDataStreamReader.close();
            } catch (IOException e) {
                Crashlytics.logException(e);
                this.finish();
                return;
            }

            // A zero stride count hides the metrics block instead of showing zeros.
            if (diosDataStreamRead.getNumberStride() == 0)
                this.noMetrics();
            else {
                // Only the last path segment is shown, e.g. "a/b/rec.dat" gives "rec.dat"; the
                // record date is also parsed from that segment.
                String[] filenameSplit = filename.split("/");
                this.updateDisplay(filenameSplit[filenameSplit.length - 1], recordType);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // isStreamClosed prevents a second close after a normal read, which already closed the
        // reader.
        if (diosDataStreamReader != null && !diosDataStreamReader.isStreamClosed()) {
            try {
                diosDataStreamReader.close();
            } catch (IOException e) {
                Crashlytics.logException(e);
            }
        }
    }

    private void noMetrics() {
        this.findViewById(R.id.text_no_metrics_available).setVisibility(View.VISIBLE);
        this.findViewById(R.id.wrapper_metrics_record).setVisibility(View.GONE);
    }

    /**
     * Above one minute the result is whole hours and minutes, each padded to width 2, e.g. 3725000
     * ms gives 62 minutes, shown as " 1h 2m". Between one second and one minute it is seconds with
     * two decimals, e.g. 5500 gives "5.50". Exactly 60000 falls into the seconds branch and gives
     * "60.00s". 1000 ms or less gives an empty string. The decimal separator follows the default
     * locale.
     */
    private String formatDuration(long ms) {
        if (ms > 60000) {
            int minutes      = (int) (ms / 60000);
            int hours        = minutes / 60;
            int restMinutes  = minutes % 60;

            return String.format(Locale.getDefault(), "%1$2dh%2$2dm", hours, restMinutes);
        } else if (ms > 1000) {
            float seconds = ms / 1000f;

            return String.format(Locale.getDefault(), "%1$.2fs", seconds);
        } else
            return "";
    }

    private void updateDisplay(String filename, String recordType) {
        this.updateText(R.id.filename, this.getString(R.string.text_record_filename, filename));
        this.updateText(R.id.record_date, this.getString(
                R.string.text_record_date,
                ListRecordsFragment.formatDateFromFilename(filename, "yyyy/MM/dd - HH:mm:ss")
        ));
        this.updateText(R.id.record_type,
                this.getString(R.string.text_Record_types, recordType));
        this.updateText(R.id.record_ambulation_time, this.getString(
                R.string.text_record_ambulation_time,
                this.formatDuration(this.diosDataStreamRead.getRecordDuration())
        ));
        this.updateText(R.id.number_strides, this.getString(
                R.string.text_record_number_strides,
                this.diosDataStreamRead.getNumberStride()
        ));
        // Velocity is multiplied by 100 before formatting, as are both stride lengths below.
        this.updateText(R.id.velocity, this.getString(R.string.text_metric_velocity, this.diosDataStreamRead.getVelocity() * 100));
        this.updateText(R.id.cadence, this.getString(R.string.text_metric_cadence, this.diosDataStreamRead.getCadence()));

        this.updateText(R.id.left_stride_length, this.getString(R.string.text_record_stride_length, this.diosDataStreamRead.getLeft().getStrideLength() * 100));
        this.updateText(R.id.right_stride_length, this.getString(R.string.text_record_stride_length, this.diosDataStreamRead.getRight().getStrideLength() * 100));
    }

    /**
     * Assumes every id passed in refers to a TextView in activity_record_display.
     */
    private void updateText(int id, String text) {
        ((TextView) this.findViewById(id)).setText(text);
    }
}
