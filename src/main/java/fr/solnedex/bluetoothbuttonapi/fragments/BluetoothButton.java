/*
 * Fragment that shows a start button and, when it is pressed or manualClick is called, runs a
 * chain of checks before telling the host it may begin. The chain goes checkLocationPermissions,
 * then checkBluetoothPermission, then startScan, which calls onReady on the host's
 * BluetoothInterface. The location request resumes in onRequestPermissionsResult, and the
 * Bluetooth enable request resumes in onActivityResult. The fields isEnabled, showButton and
 * manualClick record calls made before the view exists, and onViewCreated applies them once the
 * button and progress bar are found.
 */
package fr.solnedex.bluetoothbuttonapi.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import fr.solnedex.bluetoothbuttonapi.R;
import fr.solnedex.bluetoothbuttonapi.interfaces.BluetoothInterface;

public class BluetoothButton extends Fragment {

    /**
     * Both request codes are 1. They do not clash because permission results and activity results
     * come back through different callbacks.
     */
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 1;
    private static final int REQUEST_ENABLE_BT = 1;

    // Must be set by the activity using this fragment
    BluetoothInterface bluetoothInterface;
    /**
     * The host must call this before the chain reaches startScan; otherwise onReady is invoked on
     * null and throws NullPointerException.
     */
    public void setBluetoothInterface(BluetoothInterface bluetoothInterface) {
        this.bluetoothInterface = bluetoothInterface;
    }

    private String textButton = "Start";
    private boolean isEnabled = true;
    private boolean showButton = true;
    private Button button;
    private ProgressBar progressBar;
    private boolean manualClick = false;

    public BluetoothButton() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if(args == null)
            return;

        // A "text" argument replaces the default label. With no arguments, or no such key, the
        // label stays "Start".
        textButton = args.getString("text", textButton);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bluetooth_button, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup the button
        button = view.findViewById(R.id.bluetoothbuttonapi_start_scan_button);
        button.setText(textButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkLocationPermissions();
            }
        });
        // Reapplies any disable or enable call made before the view existed.
        button.setEnabled(isEnabled);

        progressBar = view.findViewById(R.id.bluetoothbuttonapi_progress_bar);

        if (showButton)
            showButton();
        else
            showProgress();

        // Replays a manualClick that arrived while the button was null; manualClick clears the
        // flag, so it runs only once.
        if (manualClick)
            manualClick();
    }

    ////////////////////////
    // Check permissions  //
    ////////////////////////

    public void checkLocationPermissions(){
        // Check for needed permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Runtime permission checks exist only from API 23 (M); below that the method falls
            // through to the Bluetooth check. getActivity() means the fragment must be attached
            // when this runs.
            if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION );

                // Will wait for a callback on onRequestPermissionsResult
                return;
            }
        }

        checkBluetoothPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denied permission stops the flow before the Bluetooth check.
        if(requestCode == PERMISSION_REQUEST_FINE_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            checkBluetoothPermission();
    }

    public void checkBluetoothPermission() {
        BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        // Without a Bluetooth service the chain stops silently, and onReady is never called.
        if(bluetoothManager == null)
            return;

        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // A missing adapter takes the same path as a disabled one: the system is asked to enable
        // Bluetooth, and the chain resumes in onActivityResult.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);

            // Will wait for a call on onActivityResult
            return;
        }

        startScan();
    }


    ////////////////////////
    // Fragment Functions //
    ////////////////////////

    // Define button enabled status and visibility
    public void disable() {
        isEnabled = false;
        if (button != null)
            button.setEnabled(false);
    }

    public void enable() {
        isEnabled = true;
        if (button != null)
            button.setEnabled(true);
    }

    public void showProgress() {
        showButton = false;
        // The flag is stored even when the views are null, so onViewCreated shows the right one
        // later. Both views must exist before either visibility changes.
        if (progressBar != null && button != null) {
            button.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void showButton() {
        showButton = true;
        if (progressBar != null && button != null) {
            progressBar.setVisibility(View.GONE);
            button.setVisibility(View.VISIBLE);
        }
    }

    // Autoclick to get the permissions etc
    public void manualClick() {
        manualClick = true;
        // Before the view exists the flag stays true and onViewCreated triggers the check; after
        // that the flag is cleared and the check runs at once.
        if (button != null) {
            manualClick = false;
            checkLocationPermissions();
        }
    }

    // Bluetooth
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_CANCELED, such as RESULT_OK, continues to startScan; a
        // cancel ends the chain with no callback.
        if (requestCode == REQUEST_ENABLE_BT && resultCode != Activity.RESULT_CANCELED) {
            startScan();
        }
    }

    private void startScan() {
        bluetoothInterface.onReady();
    }
}
