/*
 * Handles the battery characteristic of one insole. request writes a single zero byte to it. Each
 * notification passed to newFrame is decoded into a raw level, a voltage and a reported state of
 * charge. These go to the info callback together with a level chosen between the raw value and a
 * voltage-based estimate.
 */
package fr.solnedex.insoleapi.endpoints;

import android.bluetooth.BluetoothGatt;

import fr.solnedex.insoleapi.interfaces.InsoleInfoInterface;
import fr.solnedex.insoleapi.utils.FrameParser;

import java.nio.ByteBuffer;
import java.util.UUID;

public class Battery extends Endpoint {
    public static final UUID uuid = UUID.fromString("10320005-98ba-dcfe-efcd-ab8967452301");
    private InsoleInfoInterface insoleInfoInterface;

    public Battery(InsoleInfoInterface ins, boolean isRightSide) {
        super(uuid, isRightSide);
        insoleInfoInterface = ins;
    }

    @Override
    public CONNECTION_MODE getDefaultMode() {
        return CONNECTION_MODE.METRICS;
    }

    @Override
    public void clean() {
    }

    public void request(BluetoothGatt gatt) {
        write(gatt, new byte[]{0x00});
    }

    /**
     * Linear estimate clamped to 0..100, with fixed bounds outside 3.1..4.176 V; for example 3.8 V
     * gives round(352.757 - 287.776) = 65.
     */
    private int computeManualStateCharge(float voltage) {
        if (voltage >= 4.176f) return 100;
        if (voltage <= 3.1f) return 0;
        int value = Math.round(92.8308f * voltage - 287.776f);
        if (value < 0) return 0;
        if (value > 100) return 100;
        else return value;
    }

    public void newFrame(ByteBuffer buf) {
        // The first int32 is divided by 10 with integer division, so 987 becomes 98.
        int battery = FrameParser.getInt32(buf) / 10;
        // The second int32 is in thousandths, so 3800 becomes 3.8.
        float voltage = (float) FrameParser.getInt32(buf) / 1000;
        int stateCharge = FrameParser.getInt32(buf);
        // Low reported state of charge: estimate the level from the voltage instead
        int level = battery;
        if (stateCharge <= 25)
            level = computeManualStateCharge(voltage);
        insoleInfoInterface.onBattery(battery, level, voltage, stateCharge, isRightSide);
    }
}
