/*
 * Writes DiosStride objects as delimited rows of a stream labelled "metrics", with output going
 * through InsoleDataStreamWriter.write. The constructor hands all identity and metadata arguments
 * to the superclass and then writes the header, so the header always comes before any stride row.
 * A full row has 64 columns. The first 26 hold metrics common to every DiosStride, followed by
 * strideElevation, flag and overflow, then 19 capa and 16 cop columns. Protocol 0 strides leave
 * those last 38 cells empty and protocol 1 strides fill them from DiosStride1, so both kinds share
 * one layout.
 */
package fr.solnedex.androidproductdios.datastream;

import android.content.Context;

import fr.solnedex.androidproductdios.models.DiosStride;
import fr.solnedex.androidproductdios.models.DiosStride1;
import fr.solnedex.insoleapi.datastream.InsoleDataStreamWriter;
import fr.solnedex.insoleapi.models.Insole;

import java.io.IOException;
import java.util.HashMap;

public class DiosDataStreamWriter extends InsoleDataStreamWriter {

    /**
     * Sets how many capa columns the header and each row have. A protocol 1 row with more capa
     * values than this drops the extras, and one with fewer leaves the remaining cells empty.
     * nbCop plays the same role for the 16 cop columns that follow.
     */
    private static final int nbSensor = 19;
    private static final int nbCop = 16;

    public DiosDataStreamWriter(Context context, Insole insoleLeft,
                                Insole insoleRight, HashMap<String, Object> deviceMeta,
                                HashMap<String, Object> applicationMeta, String authorId,
                                String documentId, String recordType,
                                String directoryName, HashMap<String, Object> fileMeta,
                                boolean isPublic) throws IOException {
        super(context, "metrics", insoleLeft, insoleRight, deviceMeta, applicationMeta,
                authorId, documentId, recordType, directoryName, fileMeta, isPublic);
        // Called from the constructor so the column names form the first row, ahead of any data
        // that write(DiosStride) adds.
        addHeader();
    }

    public void write(DiosStride ds) throws IOException {
        StringBuilder dataToWrite = new StringBuilder();

        // The append order here must match the header labels in addHeader one for one, because
        // readers such as UtilsDataStream.hasAsymmetryData pick columns by fixed index (19, 23,
        // 25).
        dataToWrite.append(ds.getClientTimestamp()).append(SEP);
        dataToWrite.append(ds.getTimestamp()).append(SEP);
        dataToWrite.append(ds.getSide()).append(SEP);
        dataToWrite.append(ds.getStrideLength()).append(SEP);
        dataToWrite.append(ds.getWidthMotion()).append(SEP);
        dataToWrite.append(ds.getTimeHeelStrike1()).append(SEP);
        dataToWrite.append(ds.getTimeHeelStrike2()).append(SEP);
        dataToWrite.append(ds.getTimeToeOff()).append(SEP);
        dataToWrite.append(ds.getStrideDuration()).append(SEP);
        dataToWrite.append(ds.getVelocity()).append(SEP);
        dataToWrite.append(ds.getCadence()).append(SEP);
        dataToWrite.append(ds.getSwingDuration()).append(SEP);
        dataToWrite.append(ds.getStanceDuration()).append(SEP);
        dataToWrite.append(ds.getSwingPercentage()).append(SEP);
        dataToWrite.append(ds.getStancePercentage()).append(SEP);
        dataToWrite.append(ds.getStepTime()).append(SEP);
        dataToWrite.append(ds.getStepLength()).append(SEP);
        dataToWrite.append(ds.getAsymmetryParamStepTime()).append(SEP);
        dataToWrite.append(ds.getAsymmetryParamStepLength()).append(SEP);
        dataToWrite.append(ds.getSingleSupportDuration()).append(SEP);
        dataToWrite.append(ds.getDoubleSupportDuration()).append(SEP);
        dataToWrite.append(ds.getSingleSupportPercentage()).append(SEP);
        dataToWrite.append(ds.getDoubleSupportPercentage()).append(SEP);
        dataToWrite.append(ds.getAsymmetryParamStrideDuration()).append(SEP);
        dataToWrite.append(ds.getAsymmetryParamStrideLength()).append(SEP);
        dataToWrite.append(ds.getAsymmetryParamSingleSupportPercentage()).append(SEP);

        // Protocol 0 strides carry none of the extra values, so 3 + 19 + 16 = 38 bare separators
        // keep the row at the header's column count.
        if (ds.getProtocolVersion() == 0) {
            dataToWrite.append(SEP);
            dataToWrite.append(SEP);
            dataToWrite.append(SEP);
            for (int i = 0; i < nbSensor; i++) {
                dataToWrite.append(SEP);
            }
            for (int i = 0; i < nbCop; i++) {
                dataToWrite.append(SEP);
            }
        } else if (ds.getProtocolVersion() == 1) {
            // The cast relies on every protocol 1 stride being a DiosStride1. A stride of any
            // other protocol version gets only the 26 common columns, which makes its row shorter
            // than the header.
            DiosStride1 ds1 = (DiosStride1) ds;
            dataToWrite.append(ds1.getStrideElevation()).append(SEP);
            dataToWrite.append(ds1.getFlagString()).append(SEP);
            dataToWrite.append(ds1.getHasOverflow() ? "1" : "").append(SEP);

            for (int i = 0; i < nbSensor; i++) {
                // Example: with 17 capa values, columns capa0 to capa16 get them, while capa17 and
                // capa18 stay empty but still get their separators.
                if (i < ds1.getCapa().size()) {
                    dataToWrite.append(ds1.getCapa().get(i));
                }
                dataToWrite.append(SEP);
            }

            for (int i = 0; i < nbCop; i++) {
                if (i < ds1.getCop().size()) {
                    dataToWrite.append(ds1.getCop().get(i));
                }
                dataToWrite.append(SEP);
            }
        }

        // Every cell, including the last, ended with a separator. Deleting one character removes
        // the trailing one, which works only while SEP is a single character.
        dataToWrite.deleteCharAt(dataToWrite.length()-1);
        dataToWrite.append(ENDLINE);
        write(dataToWrite.toString());
    }

    private void addHeader() throws IOException {
        StringBuilder header = new StringBuilder();
        header.append("clientTimestamp (ms),");
        header.append("timestamp (ms),");
        header.append("side,");
        header.append("strideLength (m),");
        header.append("widthMotion (m),");
        header.append("timeHeelStrike1 (ms),");
        header.append("timeHeelStrike2 (ms),");
        header.append("timeToeOff (ms),");
        header.append("strideDuration (ms),");
        header.append("velocity (m/s),");
        header.append("cadence (stride/min),");
        header.append("swingDuration (ms),");
        header.append("stanceDuration (ms),");
        header.append("swingPercentage (%),");
        header.append("stancePercentage (%),");
        header.append("stepTime (ms),");
        header.append("stepLength (m),");
        header.append("asymmetryParamStepTime (ms),");
        header.append("asymmetryParamStepLength (m),");
        header.append("singleSupportDuration (ms),");
        header.append("doubleSupportDuration (ms),");
        header.append("singleSupportPercentage (%),");
        header.append("doubleSupportPercentage (%),");
        header.append("asymmetryParamStrideDuration (ms),");
        header.append("asymmetryParamStrideLength (m),");
        header.append("asymmetryParamSingleSupportPercentage (%),");
        // The protocol 1 columns are always named here, even if only protocol 0 strides are
        // written later.
        header.append("strideElevation (cm),");
        header.append("flag,");
        header.append("overflow,");

        for (int i = 0; i < nbSensor; i++) {
            header.append("capa").append(i).append(SEP);
        }
        for (int i = 0; i < nbCop; i++) {
            header.append("cop").append(i).append(SEP);
        }

        // Same trailing-separator removal as in write. The literal commas above and SEP both
        // separate header cells, so they need to be the same single delimiter for header and rows
        // to line up.
        header.deleteCharAt(header.length()-1);
        header.append(ENDLINE);
        write(header.toString());
    }
}
