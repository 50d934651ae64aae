/*
 * Parses the insole's version reply into strings and numbers, stores them and reports them to the
 * InsoleInfoInterface. request asks for the data through the inherited write helper with this
 * endpoint's ID, and each frame passed to newFrame is read field by field in a fixed order. The
 * versions map is shared state: every frame replaces its entries, and getVersions exposes them.
 */
package fr.solnedex.insoleapi.endpoints.requests;

import android.bluetooth.BluetoothGatt;

import fr.solnedex.insoleapi.interfaces.InsoleInfoInterface;
import fr.solnedex.insoleapi.utils.FrameParser;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class Versions extends RequestEndpoint {
    public final static int ID = 0x05;
    /**
     * Empty until the first frame; each later frame overwrites the same eight keys rather than
     * adding new ones.
     */
    private HashMap<String, Object> versions = new HashMap<String, Object>();

    public Versions(InsoleInfoInterface insoleinfoInterface, boolean isRightSide) {
        super(insoleinfoInterface, isRightSide);
    }

    public static void request(BluetoothGatt mBluetoothGatt) {
        write(mBluetoothGatt, ID, 1);
    }

    public void newFrame(ByteBuffer frameData) {
        // Java evaluates arguments left to right, so the three reads take consecutive bytes in
        // order; bytes 1, 4, 2 give "1.4.2".
        String firmwareVersion = generateVersion(FrameParser.getUint8(frameData), FrameParser.getUint8(frameData), FrameParser.getUint8(frameData));
        String atmelVersion = generateVersion(FrameParser.getUint8(frameData), FrameParser.getUint8(frameData), FrameParser.getUint8(frameData));
        String hardwareVersion = generateVersion(FrameParser.getUint8(frameData), FrameParser.getUint8(frameData), FrameParser.getUint8(frameData));
        int productId = FrameParser.getUint8(frameData);
        // One byte becomes a one-character string, so byte 65 gives "A".
        String firmwareMode = Character.toString((char) FrameParser.getUint8(frameData));
        // Formatted as eight uppercase hex digits with zero padding, so 255 gives "0x000000FF".
        String algoHash = "0x" + String.format("%08X", FrameParser.getInt32(frameData));
        int protocolVersion = FrameParser.getUint8(frameData);
        int testNumber = FrameParser.getUint8(frameData);
        versions.put("firmware", firmwareVersion);
        versions.put("atmel", atmelVersion);
        versions.put("hardware", hardwareVersion);
        versions.put("productID", productId);
        versions.put("firmwareMode", firmwareMode);
        versions.put("algoHash", algoHash);
        versions.put("protocolVersion", protocolVersion);
        versions.put("testNumber", testNumber);
        // The map is filled before the callback, so getVersions called from inside onVersions
        // already returns the new values.
        insoleInfoInterface.onVersions(firmwareVersion, atmelVersion, hardwareVersion, productId, firmwareMode, algoHash, protocolVersion, testNumber, isRightSide);
    }

    public HashMap<String, Object> getVersions() {
        // Returns the live map that newFrame keeps updating, not a snapshot.
        return versions;
    }

    private static String generateVersion(int x, int y, int z) {
        return x + "." + y + "." + z;
    }
}
