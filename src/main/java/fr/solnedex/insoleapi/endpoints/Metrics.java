/*
 * Collects metric frames spread over several characteristics whose UUIDs are built from frame ids.
 * Notifications are enabled one at a time down the characteristics list. newFrame reads a
 * timestamp according to protocolVersion, and checkNewFrame sorts the frame into the current or
 * previous timestamp group. When a group holds numberMetrics frames, addToFrames delivers it
 * through onMetrics and starts an empty list. A third timestamp moves the current group to
 * previous and reports a non-empty previous group as a missed metric.
 */
package fr.solnedex.insoleapi.endpoints;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import fr.solnedex.insoleapi.interfaces.MetricInterface;
import fr.solnedex.insoleapi.models.MetricFrame;
import fr.solnedex.insoleapi.utils.FrameParser;
import fr.solnedex.insoleapi.utils.InsoleBluetooth;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.UUID;

public class Metrics extends Endpoint {
    private static final String METRIC_CHARACTERISTIC_PREFIX = "1032ab";
    private static final String METRIC_CHARACTERISTIC_SUFFIX = "-98ba-dcfe-efcd-ab8967452301";
    private MetricInterface metricInterface;
    private int numberMetrics;
    /**
     * Order matters: subscribe uses entry 0 and subscribeNextGroup steps to the following entry.
     */
    protected ArrayList<UUID> characteristics = new ArrayList<>();
    private ArrayList<Integer> frames;
    /**
     * mFrames collects frames for mCurrentInsoleTimestamp, and mPreviousFrames those for
     * mPreviousInsoleTimestamp, so a late frame of the previous sample can still complete it.
     */
    private ArrayList<MetricFrame> mFrames = new ArrayList<>();
    private ArrayList<MetricFrame> mPreviousFrames = new ArrayList<>();
    private int protocolVersion;
    private long mCurrentInsoleTimestamp = 0;
    private long mPreviousInsoleTimestamp = 0;

    /**
     * @param metricInterface Metric interface to get the callbacks
     * @param isRightSide     True if we want to record the right side insole
     */
    public Metrics(MetricInterface metricInterface, boolean isRightSide, ArrayList<Integer> frames, int protocolVersion) {
        // The base UUID is that of the last frame id; an empty list throws
        // IndexOutOfBoundsException here.
        super(createMetricUUID(frames.get(frames.size() - 1)), isRightSide);
        for (Integer frame : frames) {
            characteristics.add(createMetricUUID(frame));
        }
        this.protocolVersion = protocolVersion;
        this.frames = frames;
        this.metricInterface = metricInterface;
        this.numberMetrics = frames.size();
    }

    @Override
    public void subscribe(BluetoothGatt bluetoothGatt) {
        InsoleBluetooth.enableNotification(bluetoothGatt, characteristics.get(0));
    }

    /**
     * Enables the entry after the one whose descriptor was written; the last entry or an unknown
     * UUID enables nothing, which ends the chain.
     */
    public void subscribeNextGroup(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor) {
        String writtenUuid = bluetoothGattDescriptor.getCharacteristic().getUuid().toString();
        for (int i = 0; i < (characteristics.size() - 1); i++) {
            if (characteristics.get(i).toString().equals(writtenUuid)) {
                InsoleBluetooth.enableNotification(bluetoothGatt, characteristics.get(i + 1));
                return;
            }
        }
    }

    @Override
    public boolean isCharacteristic(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        // Matches any UUID with the metric prefix, not only those built from frames.
        return bluetoothGattCharacteristic.getUuid().toString().startsWith(METRIC_CHARACTERISTIC_PREFIX);
    }

    @Override
    public CONNECTION_MODE getDefaultMode() {
        return CONNECTION_MODE.METRICS;
    }

    /**
     * Finds the frame id for a characteristic UUID; an unknown UUID falls back to index 0 and
     * returns the first id.
     */
    public int getFrameID(BluetoothGattCharacteristic c) {
        int index = 0;
        String search = c.getUuid().toString();
        for (int i = 0; i < frames.size(); i++) {
            if (createMetricUUID(frames.get(i)).toString().equals(search)) {
                index = i;
                break;
            }
        }
        return frames.get(index);
    }

    private void checkNewFrame(ByteBuffer buf, long timestamp, int id) {
        // On first use or after clean, the frame's timestamp becomes the current one.
        if (mFrames.size() == 0 && mPreviousFrames.size() == 0) {
            mCurrentInsoleTimestamp = timestamp;
            mFrames = addToFrames(buf, id, mFrames);
        } else {
            if (mCurrentInsoleTimestamp == timestamp) {
                mFrames = addToFrames(buf, id, mFrames);
            } else if (mPreviousInsoleTimestamp == timestamp) {
                mPreviousFrames = addToFrames(buf, id, mPreviousFrames);
            } else {
                // Example with ids 1,2,3: frames 1,2 at t=10, frame 1 at t=11, then a frame at
                // t=12. The two-frame t=10 group is dropped here and onMissMetric fires, while
                // t=11 becomes previous.
                if (mPreviousFrames.size() > 0) {
                    metricInterface.onMissMetric(isRightSide);
                }
                mPreviousInsoleTimestamp = mCurrentInsoleTimestamp;
                mPreviousFrames = mFrames;
                mCurrentInsoleTimestamp = timestamp;
                mFrames = new ArrayList<>();
                mFrames = addToFrames(buf, id, mFrames);
            }
        }
    }

    private void newFrame0(ByteBuffer buf, int id) {
        long timestamp = FrameParser.getTimestamp(buf);
        checkNewFrame(buf, timestamp, id);
    }

    private void newFrame1(ByteBuffer buf, int id) {
        // Protocol 1 uses a 16-bit timestamp, while protocol 0 uses the one read by getTimestamp.
        long timestamp = FrameParser.getUint16(buf);
        checkNewFrame(buf, timestamp, id);
    }

    public void newFrame(ByteBuffer buf, int id) {
        // Frames for any other protocol version are ignored.
        if (protocolVersion == 0) newFrame0(buf, id);
        else if (protocolVersion == 1) newFrame1(buf, id);
    }

    private ArrayList<MetricFrame> addToFrames(ByteBuffer buf, int id, ArrayList<MetricFrame> framesList) {
        ((Buffer) buf).rewind();
        framesList.add(new MetricFrame(id, buf));
        // A group counts as complete by size alone; a repeated id also counts toward
        // numberMetrics.
        if (framesList.size() == numberMetrics) {
            metricInterface.onMetrics(framesList, protocolVersion, isRightSide);
            framesList = new ArrayList<>();
        }
        return framesList;
    }

    private static UUID createMetricUUID(int frameID) {
        StringBuilder out = new StringBuilder();
        out.append(METRIC_CHARACTERISTIC_PREFIX);
        // The id is written as two lowercase hex digits, so id 10 gives
        // 1032ab0a-98ba-dcfe-efcd-ab8967452301.
        out.append(String.format("%02x", frameID));
        out.append(METRIC_CHARACTERISTIC_SUFFIX);
        return UUID.fromString(out.toString());
    }

    @Override
    public void clean() {
        // Emptying both groups and zeroing both timestamps makes the next frame start over as on
        // first use.
        mFrames.clear();
        mPreviousFrames.clear();
        mCurrentInsoleTimestamp = 0;
        mPreviousInsoleTimestamp = 0;
    }
}
