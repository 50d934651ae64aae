/*
 * Base for one insole GATT characteristic, identified by a UUID and a side flag. subscribe enables
 * notifications on it, and isDescriptor and isCharacteristic match incoming objects by exact UUID
 * equality. write sends bytes to it, and subclasses supply clean and the connection mode.
 */
package fr.solnedex.insoleapi.endpoints;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import fr.solnedex.insoleapi.utils.InsoleBluetooth;

import java.util.UUID;

public abstract class Endpoint {
    public enum CONNECTION_MODE {METRICS, RAW}

    /**
     * Starting value only; some subclasses overwrite it inside getDefaultMode.
     */
    protected CONNECTION_MODE defaultMode = CONNECTION_MODE.METRICS;
    private UUID uuid;
    /**
     * Package-private so subclasses and their inner timer tasks can pass the side to callbacks.
     */
    boolean isRightSide;

    public Endpoint(UUID uuid, boolean isRightSide) {
        this.uuid = uuid;
        this.isRightSide = isRightSide;
    }

    public void subscribe(BluetoothGatt bluetoothGatt) {
        InsoleBluetooth.enableNotification(bluetoothGatt, uuid);
    }

    public boolean isDescriptor(BluetoothGattDescriptor bluetoothGattDescriptor) {
        return bluetoothGattDescriptor.getCharacteristic().getUuid().equals(uuid);
    }

    public boolean isCharacteristic(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        return bluetoothGattCharacteristic.getUuid().equals(uuid);
    }

    void write(BluetoothGatt bluetoothGatt, byte[] bytes) {
        InsoleBluetooth.writeCharacteristic(bluetoothGatt, bytes, uuid);
    }

    public abstract void clean();

    abstract public CONNECTION_MODE getDefaultMode();
}
