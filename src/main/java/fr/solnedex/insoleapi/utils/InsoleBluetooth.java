package fr.solnedex.insoleapi.utils;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * The InsoleBluetooth abstract class provides functions for convenience.
 */
public abstract class InsoleBluetooth {

    /** The custom SolneDex Service UUID. */
    public final static UUID SOLNEDEX_SERVICE = UUID.fromString("1032fee7-98ba-dcfe-efcd-ab8967452301");

    /**
     * The enableNotification function writes to the BluetoothGattDescriptor of the specified BluetoothGattCharacteristic
     * to enable the communication feature.
     *
     * @param bluetoothGatt is the Bluetooth Gatt which allows to set notifications.
     * @param characteristicUUID is the UUID of the characteristic to enable the notifications on.
     */
    public static void enableNotification(BluetoothGatt bluetoothGatt, UUID characteristicUUID) {
        BluetoothGattService service = bluetoothGatt.getService(SOLNEDEX_SERVICE);
        // Without the service, no notification is enabled and nothing signals it.
        if (service == null)
            return;

        // characteristicUUID must belong to the service; it is not checked here.
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
        // This only routes notifications to local callbacks. The descriptor write below is what
        // asks the device to send them.
        bluetoothGatt.setCharacteristicNotification(characteristic, true);
        // Writes whichever descriptor is listed first. The characteristic must have at least one.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(characteristic.getDescriptors().get(0).getUuid());
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // Asynchronous: the result arrives in the GATT callback and the return value is ignored.
        bluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * The writeCharacteristic function writes to the Gatt Characteristic choosed.
     *
     * @param bluetoothGatt is the Bluetooth Gatt to write to.
     * @param value is the byte array to write.
     * @param characteristicUUID is the UUID of the characteristic to interact with.
     * @return true if the characteristic has correctly been written.
     */
    public static boolean writeCharacteristic(BluetoothGatt bluetoothGatt, byte[] value, UUID characteristicUUID) {
        BluetoothGattService service = bluetoothGatt.getService(SOLNEDEX_SERVICE);
        if (service == null)
            return false;

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
        characteristic.setValue(value);
        // True only means the write was started; completion is reported through the GATT callback.
        return bluetoothGatt.writeCharacteristic(characteristic);
    }

}
