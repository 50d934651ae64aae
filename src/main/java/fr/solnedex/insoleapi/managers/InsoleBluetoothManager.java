/*
 * Wraps the system Bluetooth adapter obtained from the Context, reporting whether it is missing or
 * disabled and looking up remote devices by address.
 */
package fr.solnedex.insoleapi.managers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

public class InsoleBluetoothManager {
    /**
     * Left package-private so ScanManager can reach the LE scanner; null on devices without
     * Bluetooth.
     */
    BluetoothAdapter bluetoothAdapter;

    public InsoleBluetoothManager(Context context) {
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
    }

    public boolean isNotEnabled() {
        return (bluetoothAdapter == null || !bluetoothAdapter.isEnabled());
    }

    public BluetoothDevice getRemoteDevice(String address) {
        // No null check here; callers need isNotEnabled to return false first.
        return bluetoothAdapter.getRemoteDevice(address);
    }
}
