package fr.solnedex.insoleapi.utils;

import android.nfc.tech.MifareUltralight;

import java.io.IOException;

public class NFCTag {

    /**
     * Read MAC address of the insole stored into the NFC
     * @param mfu tag to read
     * @return macaddress string
     * @throws IOException
     */
    public static String readMacAddress(MifareUltralight mfu) throws IOException {
        // 17 characters: six hex pairs plus five colons.
        StringBuilder mac = new StringBuilder(17);

        if(isNewNFCFormat(mfu)) {
            // 6 bytes MAC address starting at page 4
            // format to 00:00:00:00:00:00
            byte[] bytes = mfu.readPages(4);
            // readPages returns four pages (16 bytes), so the six MAC bytes span pages 4 and 5.
            for (int i = 0 ; i < 6 ; i++) {
                mac.append(String.format("%02X", bytes[i] & 0xff));
                if(i != 5)
                    mac.append(":");
            }
        } else {
            // Old nfc hack : read ascii string beginning at page 4
            // to page 12
            for (int page = 4; page < 13; page+=4) {
                // Reads pages 4, 8 and 12, using only the first four bytes of each. That gives 12
                // characters formatted as XX:XX:XX:XX:XX:XX.
                byte[] bytes = mfu.readPages(page);
                for (int i = 0 ; i < 4 ; i++) {
                    // Each byte is written as an uppercased character, not as hex.
                    mac.append(String.format("%C", bytes[i]));
                    if(i == 1 || (i == 3 && page != 12)) {
                        mac.append(":");
                    }
                }
            }
        }
        return mac.toString();
    }

    /**
     * Check the format of the NFC (using the first byte of page 6)
     * @param mfu tag to read
     * @return boolean : true if the NFC hack is not used, false of it's the NFC hack
     * @throws IOException
     */
    private static boolean isNewNFCFormat(MifareUltralight mfu) throws IOException{
        // Reads the tag again on every call, so each public method costs an extra read.
        byte[] bytes = mfu.readPages(6);

        return bytes[0] == 0x01 || bytes[0] == 0x02;
    }

    /**
     * Read the side of the insole
     * @param mfu tag to read
     * @return boolean : true if the insole is the right side, false if left side
     * @throws IOException
     */
    public static boolean isRightSide(MifareUltralight mfu) throws IOException {
        if(isNewNFCFormat(mfu))
            return mfu.readPages(5)[2] == 0x02;
        // The old format keeps side and size at page 16.
        return mfu.readPages(16)[0] == 0x02;
    }

    /**
     * Read the size of the insole
     * @param mfu tag to read
     * @return integer : size value stored on the tag
     * @throws IOException
     */
    public static int readSize(MifareUltralight mfu) throws IOException {
        if(isNewNFCFormat(mfu))
            return mfu.readPages(5)[3] & 0xFF;
        // Unmasked, so sizes above 127 come back negative. The new format masks to 0..255.
        return mfu.readPages(16)[1];
    }
}
