/*
 * Callback the host implements; onReady fires once the location permission and Bluetooth checks
 * pass.
 */
package fr.solnedex.bluetoothbuttonapi.interfaces;

public interface BluetoothInterface {
    void onReady();
}
