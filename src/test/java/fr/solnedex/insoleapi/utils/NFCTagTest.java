package fr.solnedex.insoleapi.utils;

import android.nfc.tech.MifareUltralight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * L7: the insole's NFC tag is played by a MifareUltralight whose memory is set by the test; as on a
 * real tag, reading a page answers that page and the next three.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NFCTagTest.ShadowTagMemory.class)
public class NFCTagTest {

    @Implements(MifareUltralight.class)
    public static class ShadowTagMemory {
        final byte[] memory = new byte[4 * 20];

        @Implementation
        protected byte[] readPages(int page) {
            return Arrays.copyOfRange(memory, page * 4, page * 4 + 16);
        }
    }

    private static MifareUltralight tag(int... pagesAndBytes) {
        MifareUltralight mfu = Shadow.newInstanceOf(MifareUltralight.class);
        byte[] memory = ((ShadowTagMemory) Shadow.extract(mfu)).memory;
        // Pairs of (page, four bytes as one int, most significant byte first).
        for (int i = 0; i < pagesAndBytes.length; i += 2) {
            for (int b = 0; b < 4; b++) {
                memory[pagesAndBytes[i] * 4 + b] = (byte) (pagesAndBytes[i + 1] >>> (24 - 8 * b));
            }
        }
        return mfu;
    }

    private static int ascii(String four) {
        byte[] b = four.getBytes();
        return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
    }

    @Test
    public void newFormatGivesMacSideAndSize() throws Exception {
        // Page 4-5: six MAC bytes, then side (2 = right) and size; page 6: format 1.
        MifareUltralight right = tag(4, 0xA1B2C3D4, 5, 0xE50602C8, 6, 0x01000000);
        assertEquals("A1:B2:C3:D4:E5:06", NFCTag.readMacAddress(right));
        assertTrue(NFCTag.isRightSide(right));
        assertEquals(200, NFCTag.readSize(right));

        // Format 2 is new too; side 1 is left.
        MifareUltralight left = tag(4, 0x00112233, 5, 0x4455012A, 6, 0x02000000);
        assertEquals("00:11:22:33:44:55", NFCTag.readMacAddress(left));
        assertFalse(NFCTag.isRightSide(left));
        assertEquals(42, NFCTag.readSize(left));
    }

    @Test
    public void oldFormatGivesMacFromAsciiAndSideAndSizeFromPage16() throws Exception {
        // ASCII hex in the first four bytes of pages 4, 8 and 12, upper-cased when read.
        MifareUltralight right = tag(4, ascii("a1b2"), 8, ascii("C3D4"), 12, ascii("e5f6"),
                16, 0x022A0000);
        assertEquals("A1:B2:C3:D4:E5:F6", NFCTag.readMacAddress(right));
        assertTrue(NFCTag.isRightSide(right));
        assertEquals(42, NFCTag.readSize(right));

        MifareUltralight left = tag(4, ascii("0011"), 8, ascii("2233"), 12, ascii("4455"),
                16, 0x01260000);
        assertFalse(NFCTag.isRightSide(left));
        assertEquals(38, NFCTag.readSize(left));
    }
}
