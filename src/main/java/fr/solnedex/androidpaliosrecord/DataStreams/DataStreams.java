/*
 * Owns up to seven file data streams for one recording and builds each one lazily on first
 * request. Every stream gets the same insoles, device and application info, author, document id,
 * record type, directory and metadata that were given at construction. A getter returns the cached
 * stream while it is open, and builds a new one when none exists or the cached one reports that it
 * is closed. closes() closes every stream built so far; the caller then either calls reset() to
 * drop the references or delete() to remove the streams. delete() only reaches streams whose
 * references are still held, so it must run before reset().
 */
package fr.solnedex.androidpaliosrecord.DataStreams;

import android.content.Context;

import fr.solnedex.androidproductdios.datastream.DiosDataStreamWriter;
import fr.solnedex.insoleapi.datastream.BQDataStream;
import fr.solnedex.insoleapi.datastream.BatteryDataStream;
import fr.solnedex.insoleapi.datastream.CapaDataStream;
import fr.solnedex.insoleapi.datastream.ImuDataStream;
import fr.solnedex.insoleapi.datastream.RSSIDataStream;
import fr.solnedex.insoleapi.datastream.RawFrequenciesStream;
import fr.solnedex.insoleapi.models.Insole;

import java.io.IOException;
import java.util.HashMap;

import javax.annotation.Nullable;

public class DataStreams{
    private CapaDataStream capaDataStream;
    private ImuDataStream imuDataStream;
    private RSSIDataStream rssiDataStream;
    private BatteryDataStream batteryDataStream;
    private BQDataStream bqDataStream;
    private RawFrequenciesStream rawFrequenciesStream;
    private DiosDataStreamWriter diosDataStream;

    /**
     * These fields, down to meta, are the shared construction arguments, handed unchanged to every
     * stream that the getters build.
     */
    private HashMap<String, Object> deviceInfo;
    private HashMap<String, Object> applicationInfo;
    private Insole leftInsole;
    private Insole rightInsole;
    private String authorId;
    private String documentId;
    private String recordType;
    private String directory;

    private HashMap<String, Object> meta;

    /**
     * Both insoles may be null. This and every other argument is only stored here and forwarded
     * later to each stream constructor. The closing reset() call leaves all seven stream slots
     * empty, so no stream exists until a getter runs.
     */
    public DataStreams(@Nullable Insole leftInsole, @Nullable Insole rightInsole, HashMap<String, Object> deviceInfo, HashMap<String, Object> applicationInfo,  String authorId, String documentId,  String recordType, String directory, HashMap<String, Object> meta ) {
        this.leftInsole = leftInsole;
        this.rightInsole = rightInsole;
        this.deviceInfo = deviceInfo;
        this.applicationInfo = applicationInfo;
        this.authorId = authorId;
        this.documentId = documentId;
        this.recordType = recordType;
        this.directory = directory;
        this.meta = meta;

        reset();
    }

    /**
     * Drops the references without closing or deleting the streams, so closes() and delete() must
     * run before this if those steps are wanted. Afterwards each is...Init() check returns false,
     * and the next getter builds a new stream.
     */
    public void reset() {
        this.capaDataStream = null;
        this.imuDataStream= null ;
        this.rssiDataStream= null ;
        this.batteryDataStream= null ;
        this.bqDataStream= null ;
        this.rawFrequenciesStream= null ;
        this.diosDataStream = null;
    }

    /**
     * Reports whether a stream object is held, not whether it is still open. The six checks below
     * work the same way, and closes() and delete() use them to skip streams that were never built.
     */
    public boolean isCapaDataStreamInit() {
        return this.capaDataStream != null;
    }

    public boolean isImuDataStreamInit() {
        return this.imuDataStream != null;
    }

    public boolean isRssiDataStreamInit() {
        return this.rssiDataStream != null;
    }

    public boolean isBatteryDataStreamInit() {
        return this.batteryDataStream != null;
    }

    public boolean isBqDataStreamInit() { return this.bqDataStream != null; }

    public boolean isRawFrequenciesDataStreamInit() { return this.rawFrequenciesStream != null; }

    public boolean isDiosDataStreamInit() { return this.diosDataStream != null; }

    /**
     * Returns the cached capa stream, or builds a new one when none exists or the cached one is
     * closed, so a stream closed by closes() is replaced rather than reused. The isPublic flag is
     * only read when a stream is built; a later call with a different flag gets the existing open
     * stream unchanged.
     */
    public CapaDataStream getCapaDataStream(Context context, boolean isPublic) throws IOException {
        if (this.capaDataStream == null || this.capaDataStream.isStreamClosed()) {
            this.capaDataStream = new CapaDataStream(
                    context,
                    this.leftInsole,
                    this.rightInsole,
                    this.deviceInfo,
                    this.applicationInfo,
                    this.authorId,
                    this.documentId,
                    this.recordType,
                    this.directory,
                    this.meta,
                    isPublic
            );
        }

        return this.capaDataStream;
    }

    /**
     * Follows the same lazy rule as the capa getter, and forwards isPublic only when a new IMU
     * stream is built.
     */
    public ImuDataStream getImuDataStream(Context context, boolean isPublic) throws IOException {
        if (this.imuDataStream == null || this.imuDataStream.isStreamClosed()) {
            this.imuDataStream = new ImuDataStream(
                    context,
                    this.leftInsole,
                    this.rightInsole,
                    this.deviceInfo,
                    this.applicationInfo,
                    this.authorId,
                    this.documentId,
                    this.recordType,
                    this.directory,
                    this.meta,
                    isPublic
            );
        }

        return this.imuDataStream;
    }

    /**
     * Follows the same lazy rule, but the public flag is fixed to false for RSSI streams, as it is
     * for the battery, BQ and raw-frequency streams below.
     */
    public RSSIDataStream getRssiDataStream(Context context) throws IOException {
        if (this.rssiDataStream == null || this.rssiDataStream.isStreamClosed()) {
            this.rssiDataStream = new RSSIDataStream(
                    context,
                    this.leftInsole,
                    this.rightInsole,
                    this.deviceInfo,
                    this.applicationInfo,
                    this.authorId,
                    this.documentId,
                    this.recordType,
                    this.directory,
                    this.meta,
                    false
            );
        }

        return this.rssiDataStream;
    }

    public BatteryDataStream getBatteryDataStream(Context context) throws IOException {
        if (this.batteryDataStream == null || this.batteryDataStream.isStreamClosed()) {
            this.batteryDataStream = new BatteryDataStream(
                    context,
                    this.leftInsole,
                    this.rightInsole,
                    this.deviceInfo,
                    this.applicationInfo,
                    this.authorId,
                    this.documentId,
                    this.recordType,
                    this.directory,
                    this.meta,
                    false
            );
        }

        return this.batteryDataStream;
    }

    public BQDataStream getBqDataStream(Context context) throws IOException {
        if (this.bqDataStream == null || this.bqDataStream.isStreamClosed()) {
            this.bqDataStream = new BQDataStream(
                    context,
                    this.leftInsole,
                    this.rightInsole,
                    this.deviceInfo,
                    this.applicationInfo,
                    this.authorId,
                    this.documentId,
                    this.recordType,
                    this.directory,
                    this.meta,
                    false
            );
        }

        return this.bqDataStream;
    }

    public RawFrequenciesStream getRawFrequenciesStream(Context context) throws IOException {
        if (this.rawFrequenciesStream == null || this.rawFrequenciesStream.isStreamClosed()) {
            this.rawFrequenciesStream = new RawFrequenciesStream(
                    context,
                    this.leftInsole,
                    this.rightInsole,
                    this.deviceInfo,
                    this.applicationInfo,
                    this.authorId,
                    this.documentId,
                    this.recordType,
                    this.directory,
                    this.meta,
                    false
            );
        }

        return this.rawFrequenciesStream;
    }

    /**
     * Follows the same lazy rule as the capa getter. Record calls this with isPublic set to true,
     * then keeps its own reference to the returned writer.
     */
    public DiosDataStreamWriter getDiosDataStream(Context context, boolean isPublic) throws IOException {
        if (this.diosDataStream == null || this.diosDataStream.isStreamClosed()) {
            this.diosDataStream = new DiosDataStreamWriter(
                    context,
                    this.leftInsole,
                    this.rightInsole,
                    this.deviceInfo,
                    this.applicationInfo,
                    this.authorId,
                    this.documentId,
                    this.recordType,
                    this.directory,
                    this.meta,
                    isPublic
            );
        }

        return this.diosDataStream;
    }

    /**
     * Closes every stream built so far in a fixed order, capa first and Dios last, but keeps the
     * references so that delete() can still reach them afterwards. An IOException from one close
     * stops the method and leaves the later streams open.
     */
    public void closes(Context context) throws IOException {
        if (this.isCapaDataStreamInit()) {
            this.capaDataStream.close(context);
        }
        if (this.isImuDataStreamInit()) {
            this.imuDataStream.close(context);
        }
        if (this.isRssiDataStreamInit()) {
            this.rssiDataStream.close(context);
        }
        if (this.isBatteryDataStreamInit()) {
            this.batteryDataStream.close(context);
        }
        if (this.isBqDataStreamInit()) {
            this.bqDataStream.close(context);
        }
        if (this.isRawFrequenciesDataStreamInit()) {
            this.rawFrequenciesStream.close(context);
        }
        if (this.isDiosDataStreamInit()) {
            this.diosDataStream.close(context);
        }
    }

    /**
     * Deletes each stream built so far. Record.dismiss() runs it after closes(); once reset() has
     * cleared the references, it finds nothing to delete.
     */
    public void delete() {
        if (this.isCapaDataStreamInit()) {
            this.capaDataStream.delete();
        }
        if (this.isImuDataStreamInit()) {
            this.imuDataStream.delete();
        }
        if (this.isRssiDataStreamInit()) {
            this.rssiDataStream.delete();
        }
        if (this.isBatteryDataStreamInit()) {
            this.batteryDataStream.delete();
        }
        if (this.isBqDataStreamInit()) {
            this.bqDataStream.delete();
        }
        if (this.isRawFrequenciesDataStreamInit()) {
            this.rawFrequenciesStream.delete();
        }
        if (this.isDiosDataStreamInit()) {
            this.diosDataStream.delete();
        }
    }
}
