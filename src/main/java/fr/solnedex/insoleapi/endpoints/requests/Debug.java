/*
 * Consumes debug frames: it reads the one-byte message number and only logs it, passing nothing to
 * the listener.
 */
package fr.solnedex.insoleapi.endpoints.requests;

import android.util.Log;

import fr.solnedex.insoleapi.interfaces.InsoleInfoInterface;
import fr.solnedex.insoleapi.utils.FrameParser;

import java.nio.ByteBuffer;

public class Debug extends RequestEndpoint {

    private static final String TAG = "Debug Endpoint";

    /**
     * Debug endpoint ID
     */
    public static final int ID = 14;

    public Debug(InsoleInfoInterface insoleInfoInterface, boolean isRightSide) {
        super(insoleInfoInterface, isRightSide);
    }

    public void newFrame(ByteBuffer bb) {
        // Only the first byte is read; the rest of the buffer is left unread.
        int msgNb = FrameParser.getUint8(bb);
        Log.d(TAG, "Unknown debug ID: " + msgNb);
    }
}
