/*
 * Drives the Bluetooth button fragment inside a Robolectric activity through its click sequence: a
 * location permission request, then a request to enable Bluetooth, then the ready callback, which
 * the helper records in ready. Each test sets the adapter state and permission grants, clicks the
 * start button and answers each started request with receiveResult. It then checks which request
 * comes next, or that none does.
 */
package fr.solnedex.bluetoothbuttonapi.fragments;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Button;

import fr.solnedex.bluetoothbuttonapi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * L11: the Bluetooth button in a plain host activity that gives it its BluetoothInterface; the
 * system's permission screen and Bluetooth enabling screen answer through the activity results.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothButtonTest {

    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};

    private final List<String> ready = new ArrayList<>();
    /**
     * Each test gets a new, fully set-up activity whose content view receives the fragment.
     */
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    private BluetoothButton addButton(Bundle arguments, boolean manualClick) {
        BluetoothButton button = new BluetoothButton();
        button.setArguments(arguments);
        // The interface's single callback adds one entry to ready, so its size counts ready calls.
        button.setBluetoothInterface(() -> ready.add("ready"));
        // manualClick runs before the fragment has a view; the last test expects that click to
        // take effect once the view exists.
        if (manualClick) button.manualClick();
        // commitNow adds the fragment synchronously, so its button can be found right after.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, button).commitNow();
        return button;
    }

    private static void setBluetooth(boolean enabled) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(enabled);
    }

    @Test
    public void clickAsksPermissionThenBluetoothThenIsReady() {
        setBluetooth(false);
        Bundle arguments = new Bundle();
        arguments.putString("text", "Scan");
        addButton(arguments, false);
        Button start = host.findViewById(R.id.bluetoothbuttonapi_start_scan_button);
        assertEquals("Scan", start.getText().toString());

        start.performClick();
        ShadowActivity.IntentForResult permission = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, permission.intent.getAction());
        assertArrayEquals(LOCATION, permission.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // The grant is made before the result is delivered, so the permission is already held when
        // the fragment handles that result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        shadowOf(host).receiveResult(permission.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, LOCATION)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));

        ShadowActivity.IntentForResult enable = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        assertTrue(ready.isEmpty());
        // The adapter is switched on before RESULT_OK arrives, so it reads enabled when the result
        // is handled.
        setBluetooth(true);
        shadowOf(host).receiveResult(enable.intent, Activity.RESULT_OK, null);
        assertEquals(1, ready.size());
    }

    @Test
    public void deniedLocationStopsBeforeBluetooth() {
        setBluetooth(false);
        addButton(null, false);
        ((Button) host.findViewById(R.id.bluetoothbuttonapi_start_scan_button)).performClick();
        ShadowActivity.IntentForResult permission = shadowOf(host).getNextStartedActivityForResult();
        shadowOf(host).receiveResult(permission.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, LOCATION)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED}));
        // A denied grant starts no further activity and never reaches ready.
        assertNull(shadowOf(host).getNextStartedActivityForResult());
        assertTrue(ready.isEmpty());
    }

    @Test
    public void refusedBluetoothStopsAndEnabledBluetoothSkipsTheAsking() {
        // With the permission already granted, the click skips the permission screen and starts
        // the enabling request first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        setBluetooth(false);
        addButton(null, false);
        ((Button) host.findViewById(R.id.bluetoothbuttonapi_start_scan_button)).performClick();
        ShadowActivity.IntentForResult enable = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        shadowOf(host).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
        assertTrue(ready.isEmpty());

        // A click asked for before the view exists runs once it does.
        setBluetooth(true);
        addButton(null, true);
        assertNull(shadowOf(host).getNextStartedActivityForResult());
        // ready was still empty after the cancel, so a size of 1 means this second button became
        // ready without starting any request.
        assertEquals(1, ready.size());
    }
}
