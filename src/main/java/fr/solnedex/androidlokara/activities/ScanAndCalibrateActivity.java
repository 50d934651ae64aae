/*
 * Runs the steps that come before recording: scan, then calibration, then the record screen. The
 * "skipScan" and "skipCalibration" extras choose where the flow starts. Each fragment reports that
 * its step is done through a listener callback on this activity, and that callback picks the next
 * step. On Android M and later, the record screen opens only once write access to external storage
 * is held, either already or granted in the permission dialog. Leaving the screen clears the
 * listeners on the shared ScannedInsoles singleton.
 */
package fr.solnedex.androidlokara.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import fr.solnedex.androidlokara.R;
import fr.solnedex.androidlokara.fragments.CalibrationFragment;
import fr.solnedex.androidlokara.fragments.ScanFragment;
import fr.solnedex.androidlokara.utils.Permissions;
import fr.solnedex.androidlokara.utils.ScannedInsoles;
import fr.solnedex.androidlokara.utils.ViewUtils;

public class ScanAndCalibrateActivity extends AppCompatActivity implements ScanFragment.NextStepScanListener, CalibrationFragment.NextStepCalibrationListener {

    private ScanFragment scanFragment;
    private CalibrationFragment calibrationFragment;

    /**
     * Both flags stay false when the intent has no extras, and getBoolean also gives false for an
     * absent key, so the default flow starts at scanning.
     */
    private boolean mSkipScan = false;
    private boolean mSkipCalibration = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_scan_and_calibrate);
        this.setTitle(R.string.app_name);

        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            mSkipScan = bundle.getBoolean("skipScan");
            mSkipCalibration = bundle.getBoolean("skipCalibration");
        }

        if(mSkipScan) {
            if(mSkipCalibration) {
                // With both steps skipped, the flow goes straight to the permission check and the
                // record screen.
                this.onNextStepCalibration();
            } else {
                this.startCalibrationFragment();
            }
        } else {
            this.startScanFragment();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // ScannedInsoles is process-wide, so listeners left registered there would outlive this
        // activity.
        ScannedInsoles.getInstance().clearListeners();
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The request code check ignores results for other permission requests, and the length
        // check covers an empty result array, which comes back when the request is interrupted.
        if (requestCode == Permissions.PERMISSION_WRITE_EXTERNAL_STORAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The record screen opens only once storage is granted; otherwise this screen stays.
            this.launchRecordActivity();
        }
    }



    /**
     * The fragment is created once and reused, so returning to this step swaps the same instance
     * back into the container.
     */
    private void startScanFragment() {
        if (this.scanFragment == null)
            this.scanFragment = new ScanFragment();

        ViewUtils.changeFragment(R.id.fragment_container, this.scanFragment, this);
    }

    private void startCalibrationFragment() {
        if (this.calibrationFragment == null)
            this.calibrationFragment = new CalibrationFragment();

        ViewUtils.changeFragment(R.id.fragment_container, this.calibrationFragment, this);
    }



    @Override
    public void onNextStepScan() {
        // mSkipCalibration is still checked here, so a run that scans but skips calibration moves
        // straight on to recording.
        if(mSkipCalibration) {
            onNextStepCalibration();
        } else {
            this.startCalibrationFragment();
        }
    }

    @Override
    public void onNextStepCalibration() {
        // Before M, storage permission is granted at install time, so no runtime request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Permissions.hasWriteExternalStorage(this)) {
                requestPermissions(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, Permissions.PERMISSION_WRITE_EXTERNAL_STORAGE);

                // The record screen then opens from onRequestPermissionsResult, if the user grants
                // it.
                return;
            }
        }

        this.launchRecordActivity();
    }

    private void launchRecordActivity() {
        this.startActivity(new Intent(this, RecordActivity.class));
    }
}
