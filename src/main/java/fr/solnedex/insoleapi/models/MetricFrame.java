/*
 * Holds one frame ID with the ByteBuffer of that frame, keeping the buffer reference as given.
 */
package fr.solnedex.insoleapi.models;

import java.nio.ByteBuffer;

public class MetricFrame {

    private ByteBuffer frame;
    private int frameID;

    public MetricFrame(int frameID, ByteBuffer buffer){
        this.frameID = frameID;
        this.frame = buffer;
    }

    public int getFrameID() {
        return frameID;
    }

    public ByteBuffer getFrame() {
        return frame;
    }
}
