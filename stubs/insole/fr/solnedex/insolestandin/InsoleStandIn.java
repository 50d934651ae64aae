package fr.solnedex.insolestandin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands for one insole (a Bluetooth LE device) under Robolectric: it advertises to the app's BLE
 * scan, accepts the app's GATT connections through Robolectric's Bluetooth shadows and plays the
 * device's side of the insole protocol. Everything it sends is posted on the main looper, as a
 * device's notifications arrive after the write that asked for them.
 */
public class InsoleStandIn {

    private static final String SUFFIX = "-98ba-dcfe-efcd-ab8967452301";
    private static final UUID SERVICE = UUID.fromString("1032fee7" + SUFFIX);
    private static final UUID IMU = UUID.fromString("10320000" + SUFFIX);
    private static final UUID CAPA = UUID.fromString("10320001" + SUFFIX);
    private static final UUID BATTERY = UUID.fromString("10320005" + SUFFIX);
    private static final UUID REQUEST = UUID.fromString("10320007" + SUFFIX);
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Accelerometer 16 g (bits 6-7 = 1), gyroscope 500 dps (bits 2-3 = 1). */
    private static final int IMU_FULL_SCALES = 0x44;
    /** The charger's registers, in the order the BQ frame carries them. */
    private static final byte[] BQ_REGISTERS = {0x40, 0x00, (byte) 0x80, 0x10, 0x1a, (byte) 0x8c, 0x2a, 0x7c, 0x68, 0x0a, 0x52, 0x02};

    private final String address;
    private final String name;
    private final int size;
    private final boolean right;
    private final int protocol;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final Set<UUID> notifying = new HashSet<>();
    private final List<long[]> stored = new ArrayList<>();

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean asleep;
    /** Insole clock in ms. */
    private long clock = 100000;
    private int batteryLevel;
    private int millivolts = 3900;
    private int stateOfCharge;
    private int batchSize;
    private long imuFrames;
    private long capaFrames;

    /**
     * @param address MAC address
     * @param number insole number, in the advertised name
     * @param size shoe size
     * @param right true for a right insole
     * @param protocol metric protocol version, 0 or 1
     * @param battery battery level in %, advertised and reported
     */
    public InsoleStandIn(String address, int number, int size, boolean right, int protocol, int battery) {
        this.address = address;
        this.name = "SolneDex " + number + " " + size + (right ? "R" : "L");
        this.size = size;
        this.right = right;
        this.protocol = protocol;
        this.batteryLevel = battery;
        this.stateOfCharge = battery;
        int[] ids = {0x00, 0x01, 0x05, 0x07, 0xab01, 0xab02, 0xab03, 0xab0f};
        for (int id : ids) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(
                    UUID.fromString(String.format("1032%04x", id) + SUFFIX),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(c);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setGattConnectionInterceptor(this::accept);
    }

    /**
     * Makes the insole seen by BLE scans started from now on. Bluetooth must be on.
     */
    public void advertise() {
        byte[] n = name.getBytes();
        ByteBuffer adv = ByteBuffer.allocate(n.length + 10);
        adv.put((byte) (n.length + 1)).put((byte) 0x09).put(n);
        adv.put((byte) 7).put((byte) 0xFF).put((byte) 0).put((byte) 0)
                .put((byte) size).put((byte) (right ? 2 : 1)).put((byte) protocol).put((byte) batteryLevel);
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, adv.array()));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice(address), record, -60, 0L));
    }

    /**
     * Walks count strides of the given length (m) and duration (ms), sending each stride's metric
     * frames.
     */
    public void sendStrides(int count, float strideLength, int strideDuration) {
        for (long[] stride : walk(count, strideLength, strideDuration)) sendStride(stride);
    }

    /**
     * Walks count strides while not connected: they are kept in memory for the synchro.
     */
    public void storeStrides(int count, float strideLength, int strideDuration) {
        stored.addAll(walk(count, strideLength, strideDuration));
    }

    /**
     * Sends count capa frames, each followed by its IMU frame, 10 ms apart.
     */
    public synchronized void sendImuCapa(int count) {
        for (int i = 0; i < count; i++) {
            clock += 10;
            ByteBuffer capa = frame(20).putInt((int) clock);
            ByteBuffer imu = frame(20).putInt((int) clock).putShort((short) 0).putShort((short) 0).putShort((short) 2048)
                    .putShort((short) 10).putShort((short) -10).putShort((short) 0);
            for (int s = 0; s < 16; s++) capa.put((byte) (s + i));
            imu.put((byte) 16).put((byte) 17).put((byte) 18).put((byte) IMU_FULL_SCALES);
            imuFrames++;
            capaFrames++;
            send(CAPA, capa.array());
            send(IMU, imu.array());
        }
    }

    /**
     * Sends a battery frame with these values, which the insole reports from now on.
     */
    public void sendBattery(int level, int millivolts, int stateOfCharge) {
        this.batteryLevel = level;
        this.millivolts = millivolts;
        this.stateOfCharge = stateOfCharge;
        send(BATTERY, frame(12).putInt(level * 10).putInt(millivolts).putInt(stateOfCharge).array());
    }

    /**
     * Drops the link. The insole accepts the app's next connection.
     */
    public void disconnect() {
        final BluetoothGatt g = gatt;
        handler.post(() -> {
            if (g != null && shadowOf(g).isConnected()) shadowOf(g).notifyDisconnection(address);
        });
    }

    private void accept(BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        final BluetoothGattCallback callback = shadow.getGattCallback();
        gatt = newGatt;
        app = callback;
        notifying.clear();
        shadow.addDiscoverableService(service);
        shadow.setRssi(-60);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                callback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                callback.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                notifying.add(d.getCharacteristic().getUuid());
                callback.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue().clone();
                callback.onCharacteristicWrite(g, c, status);
                answer(c.getUuid(), value);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
                callback.onReadRemoteRssi(g, rssi, status);
            }
        });
        if (!asleep) handler.post(() -> shadow.notifyConnection(address));
    }

    private synchronized void answer(UUID uuid, byte[] v) {
        if (uuid.equals(BATTERY)) {
            sendBattery(batteryLevel, millivolts, stateOfCharge);
            return;
        }
        switch (v[0]) {
            case 2: // switch mode, 3: calibration 1 then 2
            case 3:
                send(REQUEST, new byte[]{v[0], v[1]});
                break;
            case 5: // versions: firmware, atmel, hardware, product id, mode, algo hash, protocol, test number
                send(REQUEST, frame(18).put((byte) 5).put(new byte[]{1, 4, 12, 2, 0, 1, 3, 1, 0, 2, 'R'})
                        .putInt(0x1a2b3c4d).put((byte) protocol).put((byte) 0).array());
                break;
            case 6:
                send(REQUEST, frame(13).put((byte) 6).put(BQ_REGISTERS).array());
                break;
            case 7:
                synchro(v);
                break;
            case 8: // sleep
                asleep = true;
                disconnect();
                break;
            case 9: // algo init: ack, then done
                send(REQUEST, new byte[]{9, 0});
                send(REQUEST, new byte[]{9, 2});
                break;
            case 10: // IMU and capa frames made since the last request
                send(REQUEST, frame(9).put((byte) 10).putInt((int) imuFrames).putInt((int) capaFrames).array());
                imuFrames = 0;
                capaFrames = 0;
                break;
            case 12: // component, accelero + gyro mode, 104 Hz, full scales
                send(REQUEST, new byte[]{12, 0, 2, 64, IMU_FULL_SCALES});
                break;
            case 13:
                send(REQUEST, new byte[]{13, 1});
                break;
            default:
                break;
        }
    }

    private void synchro(byte[] v) {
        switch (v[1]) {
            case 0: // synchro mode on
                send(REQUEST, new byte[]{7, 0, 1});
                break;
            case 1: // status 1 (ready): stored strides, insole clock, status
                send(REQUEST, frame(12).put((byte) 7).put((byte) 1).put((byte) 1)
                        .putInt(stored.size()).putInt((int) clock).put((byte) 0).array());
                break;
            case 2: // count ack, the batch's strides, all sent ack
                batchSize = Math.min((v[2] & 0xFF) | (v[3] & 0xFF) << 8, stored.size());
                send(REQUEST, new byte[]{7, 2, 0});
                for (long[] stride : stored.subList(0, batchSize)) sendStride(stride);
                send(REQUEST, new byte[]{7, 2, 1});
                break;
            case 3: // packet received: the batch is dropped from memory
                stored.subList(0, batchSize).clear();
                batchSize = 0;
                send(REQUEST, new byte[]{7, 3, 0});
                break;
            case 5: // memory cleared
                stored.clear();
                send(REQUEST, new byte[]{7, 5, 0});
                break;
            default: // 4: end
                send(REQUEST, new byte[]{7, v[1], 0});
                break;
        }
    }

    /**
     * @return strides as {first heel strike, duration, length bits}, on the insole clock
     */
    private List<long[]> walk(int count, float strideLength, int strideDuration) {
        List<long[]> strides = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            strides.add(new long[]{clock, strideDuration, Float.floatToIntBits(strideLength)});
            clock += strideDuration;
        }
        return strides;
    }

    /**
     * Sends the stride's frames on each subscribed metric characteristic of the protocol: 1, 2, 3
     * for protocol 0, and 0xF too for protocol 1.
     */
    private void sendStride(long[] stride) {
        long hs1 = stride[0];
        long hs2 = hs1 + stride[1];
        long toeOff = hs1 + stride[1] * 6 / 10;
        float length = Float.intBitsToFloat((int) stride[2]);
        for (int id : new int[]{1, 2, 3, 0xF}) {
            ByteBuffer b = frame(20);
            if (protocol == 0) {
                if (id == 0xF) continue;
                b.putInt((int) hs2);
                if (id == 1) b.putInt((int) hs1).putInt((int) hs2).putFloat(length).putFloat(-0.05f);
                if (id == 2) b.putInt((int) hs1).putInt((int) hs2).putInt((int) toeOff).putShort((short) 100).putShort((short) 100);
            } else {
                b.putShort((short) hs2);
                if (id == 1) b.putShort((short) (hs2 >> 16)).putFloat(length).putFloat(-0.05f)
                        .putShort((short) hs1).putShort((short) hs2).putShort((short) toeOff);
                else if (id != 0xF) for (int i = 0; i < 18; i++) b.put((byte) (10 + i));
            }
            send(UUID.fromString(String.format("1032ab%02x", id) + SUFFIX), b.array());
        }
    }

    private static ByteBuffer frame(int length) {
        return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Notifies the value on the characteristic, if the app subscribed to it on the current link.
     */
    private void send(UUID uuid, byte[] value) {
        final BluetoothGatt g = gatt;
        final BluetoothGattCallback callback = app;
        handler.post(() -> {
            if (g == null || g != gatt || !shadowOf(g).isConnected() || !notifying.contains(uuid)) return;
            BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
            c.setValue(value);
            callback.onCharacteristicChanged(g, c);
        });
    }
}
