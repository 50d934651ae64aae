/*
 * Runs a time-limited Bluetooth LE scan and reports every advertisement that passes
 * isSolneDexInsole to the ScanInterface as a new Insole. start schedules stop on the handler after
 * SCAN_PERIOD and then starts scanning; stop cancels that timeout, stops the scanner and notifies.
 * isScanning keeps a scan from being stopped twice, and a start during a running scan restarts it.
 */
package fr.solnedex.insoleapi.managers;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;

import fr.solnedex.insoleapi.models.Insole;
import fr.solnedex.insoleapi.utils.FrameParser;

import java.nio.ByteBuffer;
import java.util.List;

public class ScanManager extends InsoleBluetoothManager {
    private ScanCallback scanCallback;
    private boolean isScanning;
    private Handler handler;
    /**
     * Static, so one period is shared by every ScanManager and changes only through setScanPeriod.
     */
    private static int SCAN_PERIOD = 20000; // Default: 20 seconds
    private ScanInterface scanInterface;

    public interface ScanInterface {
        void onStart();

        void onStop();

        void newInsole(Insole insole);
    }

    public ScanManager(Context context, ScanInterface scanInterface) {
        super(context);
        this.scanInterface = scanInterface;
        scanCallback = new ScanCallback() {
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
                for (ScanResult result : results) {
                    if (isSolneDexInsole(result)) {
                        // No deduplication: each matching result, including repeats of the same
                        // device, creates a new Insole.
                        scanInterface.newInsole(new Insole(result));
                    }
                }
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                if (isSolneDexInsole(result)) {
                    scanInterface.newInsole(new Insole(result));
                }
            }
        };

        isScanning = false;
        // Handler() binds to the calling thread's Looper, so the constructor must run on a thread
        // that has one.
        handler = new Handler();
    }

    public void start() {
        if (isNotEnabled()) {
            isScanning = false;
            return;
        }
        // Stopping first cancels the earlier timeout, so only one delayed stop is ever pending.
        if (isScanning) {
            stop();
        }
        // Stops scanning after a pre-defined scan period.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stop();
            }
        }, SCAN_PERIOD);
        isScanning = true;
        bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
        scanInterface.onStart();
    }

    public void stop() {
        if (!isScanning) {
            return;
        }
        // A null token removes every pending callback, including the scheduled timeout.
        handler.removeCallbacksAndMessages(null);
        isScanning = false;
        // If Bluetooth was switched off during the scan, the flag is cleared but stopScan and
        // onStop are skipped.
        if (isNotEnabled()) {
            return;
        }
        bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        scanInterface.onStop();
    }

    public boolean isSolneDexInsole(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        if (record == null)
            return false;
        // Reads the manufacturer data under identifier 0; the two single-byte reads below need at
        // least two bytes.
        byte[] manufacturerData = record.getManufacturerSpecificData(0);
        if (manufacturerData == null || manufacturerData.length < 2)
            return false;
        ByteBuffer data = FrameParser.setEndianness(ByteBuffer.wrap(manufacturerData));
        int revision = FrameParser.getUint8(data);
        int function_abilities = FrameParser.getUint8(data);
        // Accepts revisions 30 to 50 inclusive with abilities 1 or 2, so revision 42 with 0x02
        // passes while revision 51 is rejected.
        if (revision < 30 || revision > 50 || !(function_abilities == 0x01 || function_abilities == 0x02)) {
            return false;
        }
        return true;
    }

    public static boolean setScanPeriod(int scanPeriod) {
        // Both bounds are exclusive, so 1 to 299999 ms is accepted and 300000 returns false with
        // the period unchanged; a new value applies from the next start.
        if (scanPeriod > 0 && scanPeriod < 300000) {
            SCAN_PERIOD = scanPeriod;
            return true;
        }
        return false;
    }

    public static int getScanPeriod() {
        return SCAN_PERIOD;
    }
}
