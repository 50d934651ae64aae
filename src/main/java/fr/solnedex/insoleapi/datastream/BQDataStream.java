/*
 * Writes rows of register readings, one per call, to a CSV file titled "bq". The parent
 * constructor opens the file and writes the metadata line, then addHeader writes the column names.
 * Each file therefore holds the metadata line, the header and the data rows, in that order.
 */
package fr.solnedex.insoleapi.datastream;

import android.content.Context;

import fr.solnedex.insoleapi.models.Insole;

import java.io.IOException;
import java.util.HashMap;

public class BQDataStream extends InsoleDataStreamWriter {

    public BQDataStream(Context context, Insole insoleLeft, Insole insoleRight, HashMap<String, Object> deviceMeta, HashMap<String, Object> applicationMeta, String authorId, String documentId, String recordType, String directoryName, HashMap<String, Object> fileMeta, boolean isPublic) throws IOException {
        super(context, "bq", insoleLeft, insoleRight, deviceMeta, applicationMeta, authorId, documentId, recordType, directoryName, fileMeta, isPublic);
        // Must follow super so that the header comes after the metadata line.
        addHeader();
    }

    private void addHeader() throws IOException {
        write(
                "clientTimestamp" +

                        SEP + "status_shipmode_reg" +
                        SEP + "faults_faultmasks_reg" +
                        SEP + "tscontrol_status_reg" +
                        SEP + "fastcharge_ctl_reg" +
                        SEP + "chargeterm_i2caddr_reg" +
                        SEP + "batt_voltage_ctl_reg" +
                        SEP + "system_vout_ctl_reg" +
                        SEP + "loadsw_ldo_ctl_reg" +
                        SEP + "push_btn_ctl_reg" +
                        SEP + "ilimit_uvlo_ctl_reg" +
                        SEP + "batt_volt_monitor_reg" +
                        SEP + "vin_dpm_timer_reg" +
                        SEP + "side" +

                        ENDLINE);
    }

    /**
     * Each value is followed by SEP, so the side lands in the last column with no trailing
     * separator. For example, readings {26, 3} with side "left" give "<clientTimestamp>,1a,3,left"
     * plus CRLF.
     */
    public void write(int[] bqReg, String side) throws IOException {
        StringBuilder sb = new StringBuilder("");
        sb.append(this.getClientTimestamp());
        sb.append(SEP);
        for (int v : bqReg) {
            // Values are lowercase hex without prefix or padding, e.g. 26 becomes "1a". The array
            // needs the 12 register values in header order for the columns to line up.
            sb.append(Integer.toString(v, 16));
            sb.append(SEP);
        }
        sb.append(side);
        sb.append(ENDLINE);
        write(sb.toString());
    }
}
