/*
 * Presents the record-type menu: each button stores a record type in RecordWrapper and then opens
 * either the record screen or, if the insoles are not calibrated, the scan-and-calibrate screen.
 * Both child activities use the same request code, so on return the insole names and battery views
 * are refreshed and the inactivity timeout restarts. On Android M and later, a storage permission
 * request can sit between a calibrated click and the record screen; its result either launches
 * recording or restarts the timeout. After any activity result reaching this fragment, a saved
 * automatic record is announced with a snackbar and the shared RecordSavedStatus is reset.
 */
package fr.solnedex.androidlokara.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import fr.solnedex.androidinsolebattery.fragments.BatteryFragment;
import fr.solnedex.androidlokara.R;
import fr.solnedex.androidlokara.activities.RecordActivity;
import fr.solnedex.androidlokara.activities.ScanAndCalibrateActivity;
import fr.solnedex.androidlokara.utils.Insoles;
import fr.solnedex.androidlokara.utils.Permissions;
import fr.solnedex.androidlokara.utils.RecordSavedStatus;
import fr.solnedex.androidlokara.utils.RecordWrapper;
import fr.solnedex.androidlokara.utils.ScannedInsoles;
import fr.solnedex.androidproductdios.utils.RecordTypes;

public class RecordTypesFragment extends Fragment {

    /**
     * Request code shared by the scan/calibrate and record activities, so onActivityResult handles
     * a return from either one the same way.
     */
    private static final int ACTIVITY_ID = 1984;

    private ConstraintLayout root;
    private Button disconnectButton;
    private TextView leftInsoleName;
    private TextView rightInsoleName;
    private FrameLayout leftBatteryFrameLayout;
    private FrameLayout rightBatteryFrameLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.fragment_record_types, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both buttons map to the standard type.
        view.findViewById(R.id.button_examination).setOnClickListener(getClickListener(RecordTypes.STANDARD));
        view.findViewById(R.id.button_at_home).setOnClickListener(getClickListener(RecordTypes.STANDARD));
        view.findViewById(R.id.button_6_minutes).setOnClickListener(getClickListener(RecordTypes.SIX_MIN));
        view.findViewById(R.id.button_25_foot).setOnClickListener(getClickListener(RecordTypes.TWENTY_FIVE_FOOT));
        view.findViewById(R.id.button_10_meters).setOnClickListener(getClickListener(RecordTypes.TEN_METERS));
        view.findViewById(R.id.button_400_meters).setOnClickListener(getClickListener(RecordTypes.FOUR_HUNDRED_METERS));
        view.findViewById(R.id.button_synchro).setOnClickListener(getClickListener(RecordTypes.SYNCHRO));
        leftInsoleName = view.findViewById(R.id.left_insole_name);
        rightInsoleName = view.findViewById(R.id.right_insole_name);
        leftBatteryFrameLayout = view.findViewById(R.id.left_insole_battery);
        rightBatteryFrameLayout = view.findViewById(R.id.right_insole_battery);
        disconnectButton = view.findViewById(R.id.disconnect_button);
        root = view.findViewById(R.id.root);

        // Fills the insole rows at once, since a connection may already be running when this view
        // is built or rebuilt.
        setInsolesInfo();

        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Insoles.getInstance().disconnect();
                // Refreshes straight after disconnecting so the rows and this button match the new
                // connection state without waiting for another event.
                setInsolesInfo();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Returning from either launched activity refreshes the display and restarts the
        // inactivity timeout that selectRecordType cleared before launching.
        if(requestCode == ACTIVITY_ID){
            setInsolesInfo();
            Insoles.getInstance().startInactivityTimeout();
        }

        // Checked whatever the request code. Only non-manual saves get the indefinite snackbar,
        // and its OK action does nothing beyond dismissing it.
        if(RecordSavedStatus.getInstance().getHasSavedRecord() && !RecordSavedStatus.getInstance().isManualRecord()){
            Snackbar.make(root, R.string.text_new_record_saved, Snackbar.LENGTH_INDEFINITE)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {}
                }).show();
        }

        // Reset after every result, so a save that has already been announced does not show again
        // on the next return.
        RecordSavedStatus.getInstance().reset();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == Permissions.PERMISSION_WRITE_EXTERNAL_STORAGE){

            Activity activity = getActivity();
            // If the fragment is detached when the result arrives, nothing happens, not even the
            // timeout restart.
            if(activity == null){
                return;
            }

            // The record screen opens only once storage is granted; otherwise Home stays, with
            // the inactivity timeout that selectRecordType cleared started again.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                launchRecordActivity(activity);
            }else{
                Insoles.getInstance().startInactivityTimeout();
            }
        }
    }

    private void visibilityLeftInsole(int visibility){
        leftInsoleName.setVisibility(visibility);
        leftBatteryFrameLayout.setVisibility(visibility);
    }

    private void visibilityRightInsole(int visibility){
        rightInsoleName.setVisibility(visibility);
        rightBatteryFrameLayout.setVisibility(visibility);
    }

    /**
     * With no connection started, everything is hidden. Otherwise each side shows its name and a
     * new battery fragment, in place of the previous one, only if the pair has that insole.
     */
    private void setInsolesInfo(){
        if(!Insoles.getInstance().hasStartedConnection()){
            visibilityLeftInsole(View.GONE);
            visibilityRightInsole(View.GONE);
            disconnectButton.setVisibility(View.GONE);
            return;
        }

        disconnectButton.setVisibility(View.VISIBLE);
        if(Insoles.getInstance().getPair().hasLeftInsole()){
            leftInsoleName.setText(Insoles.getInstance().getPair().getLeftInsole().getDeviceName());
            BatteryFragment fragment = new BatteryFragment();
            // commitAllowingStateLoss lets the replace go through even when this runs after the
            // state was saved, as it can from onActivityResult. Using replace rather than add
            // keeps a single battery fragment per side across refreshes.
            getChildFragmentManager().beginTransaction().replace(R.id.left_insole_battery, fragment).commitAllowingStateLoss();
            fragment.updateLevel(Insoles.getInstance().getLeftLastSOC());
            visibilityLeftInsole(View.VISIBLE);
        }else{
            visibilityLeftInsole(View.GONE);
        }

        if(Insoles.getInstance().getPair().hasRightInsole()){
            rightInsoleName.setText(Insoles.getInstance().getPair().getRightInsole().getDeviceName());
            BatteryFragment fragment = new BatteryFragment();
            getChildFragmentManager().beginTransaction().replace(R.id.right_insole_battery, fragment).commitAllowingStateLoss();
            fragment.updateLevel(Insoles.getInstance().getRightLastSOC());
            visibilityRightInsole(View.VISIBLE);
        }else{
            visibilityRightInsole(View.GONE);
        }

    }

    private View.OnClickListener getClickListener(final int recordType){
        return new View.OnClickListener() {

            // Each listener keeps its own timestamp, so the debounce applies per button. The two
            // STANDARD buttons have separate timers.
            private long lastClickTime = 0;

            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 500){
                    return;
                }

                // Updated only on accepted clicks, so ignored taps do not extend the window. For
                // example, taps at 0, 400 and 700 ms: 400 is dropped (400 < 500) and 700 passes
                // (700 - 0 >= 500).
                lastClickTime = SystemClock.elapsedRealtime();

                // If Bluetooth is off, or the pair holds insoles but is not ready, the connection
                // and scanned list are dropped so the flow starts over. An empty pair with
                // Bluetooth on leaves the state as it is.
                if(!BluetoothAdapter.getDefaultAdapter().isEnabled() || (Insoles.getInstance().getPair().getInsoles().size() > 0 && !Insoles.getInstance().isPairReady())){
                    Insoles.getInstance().disconnect();
                    ScannedInsoles.getInstance().flush();
                }

                selectRecordType(recordType);
            }
        };
    }

    private void selectRecordType(int recordType){

        Activity activity = getActivity();

        if(activity == null){
            return;
        }

        // Cleared on every path; it is started again when a launched activity returns or when
        // storage permission is refused.
        Insoles.getInstance().clearInactivityTimeout();

        // Set before either activity starts, so whichever screen opens next sees the chosen type.
        RecordWrapper.recordType = recordType;

        if(Insoles.getInstance().isCalibrated()) {
            Insoles.getInstance().requestVersions();

            // Below M, storage access is granted at install, so no runtime request is needed.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Permissions.hasWriteExternalStorage(activity)) {
                launchRecordActivity(activity);
            }else{
                // Fragment.requestPermissions delivers the answer to this fragment's
                // onRequestPermissionsResult, which completes the launch.
                requestPermissions(
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    Permissions.PERMISSION_WRITE_EXTERNAL_STORAGE
                );
            }
        }else{
            Intent intent = new Intent(activity, ScanAndCalibrateActivity.class);
            // NO_HISTORY keeps the scan/calibrate screen off the back stack once the user leaves
            // it.
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
            // Only SYNCHRO skips calibration; every other type requires it.
            intent.putExtra("skipCalibration", recordType == RecordTypes.SYNCHRO);

            if(Insoles.getInstance().hasStartedConnection()){
                // When a connection has already been started, the scan step is skipped and only
                // calibration remains.
                intent.putExtra("skipScan", true);
            }

            startActivityForResult(intent, ACTIVITY_ID);
        }
    }

    private void launchRecordActivity(final Activity activity){
        Intent intent = new Intent(activity, RecordActivity.class);
        startActivityForResult(intent, ACTIVITY_ID);
    }

}
