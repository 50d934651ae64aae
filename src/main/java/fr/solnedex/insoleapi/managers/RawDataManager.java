/*
 * Raw-mode endpoint that turns on Capa and IMU notifications one after the other. subscribe
 * enables Capa first; when subscribeNextGroup is given the Capa descriptor, it enables IMU. The
 * base is built with the IMU UUID, and getDefaultMode always reports RAW, which makes
 * ConnectionTypeManager.shouldSwitchRawMode true.
 */
package fr.solnedex.insoleapi.managers;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import fr.solnedex.insoleapi.endpoints.Capa;
import fr.solnedex.insoleapi.endpoints.Endpoint;
import fr.solnedex.insoleapi.endpoints.IMU;
import fr.solnedex.insoleapi.utils.InsoleBluetooth;

public class RawDataManager extends Endpoint {

    public RawDataManager(boolean isRightSide) {
        super(IMU.uuid, isRightSide);
    }

    @Override
    public void subscribe(BluetoothGatt mBluetoothGatt) {
        InsoleBluetooth.enableNotification(mBluetoothGatt, Capa.uuid);
    }

    @Override
    public CONNECTION_MODE getDefaultMode() {
        // Also stores RAW in the inherited defaultMode field while returning it.
        return defaultMode = CONNECTION_MODE.RAW;
    }

    public void subscribeNextGroup(BluetoothGatt mBluetoothGatt, BluetoothGattDescriptor descriptor) {
        // Only the Capa descriptor continues the chain; the IMU descriptor triggers nothing, so
        // the sequence ends there.
        if (descriptor.getCharacteristic().getUuid().equals(Capa.uuid)) {
            InsoleBluetooth.enableNotification(mBluetoothGatt, IMU.uuid);
        }
    }

    @Override
    public void clean() {

    }
}
