/*
 * Checks the version, MAC address, key-text and cipher helpers of LicenceKeys through its static
 * methods alone. No instance is created and no state is shared between tests. The version checks
 * depend on the build reporting exactly 3.10.9. The MAC checks depend on the machine running the
 * tests having a usable network interface.
 */
package licensing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.Test;

public class LicenceKeysTest {

    @Test
    public void versionIsComparedPartByPart() throws Exception {
        assertEquals("3.10.9", LicenceKeys.getVersion());
        assertEquals("3.10.9", LicenceKeys.getFullVersion());

        // Versions are compared part by part, so 3.10.10 counts as newer than 3.10.9 even though
        // 10 sorts before 9 as text, and 3.11.0 counts as newer than 3.10.9.
        assertTrue(LicenceKeys.isNewerThanCurrent("4.0.0", true));
        assertTrue(LicenceKeys.isNewerThanCurrent("3.11.0", true));
        assertTrue(LicenceKeys.isNewerThanCurrent("3.10.10", true));
        assertFalse(LicenceKeys.isNewerThanCurrent("3.10.10", false));
        assertFalse(LicenceKeys.isNewerThanCurrent("3.10.9", true));
        assertFalse(LicenceKeys.isNewerThanCurrent("2.99.99", true));
        // Text that is not a version is expected to give false here rather than throw, unlike the
        // partly numeric string in the next test.
        assertFalse(LicenceKeys.isNewerThanCurrent("UNKNOWN", true));

        assertTrue(LicenceKeys.isOlderThanCurrent("2.99.99", true));
        assertTrue(LicenceKeys.isOlderThanCurrent("3.9.99", true));
        assertTrue(LicenceKeys.isOlderThanCurrent("3.10.8", true));
        assertFalse(LicenceKeys.isOlderThanCurrent("3.10.8", false));
        assertFalse(LicenceKeys.isOlderThanCurrent("3.10.9", true));
        assertFalse(LicenceKeys.isOlderThanCurrent("4.0.0", true));
    }

    @Test
    public void malformedVersionNamesThePart() {
        try {
            LicenceKeys.isNewerThanCurrent("3.x.1", true);
            fail("a malformed version was accepted");
        } catch (Exception ex) {
            // Parts are counted from one, so the "x" in 3.x.1 is reported as part 2.
            assertTrue(ex.getMessage(), ex.getMessage().startsWith("Unable to identify part 2 of the version string 3.x.1"));
        }
    }

    @Test
    public void localMacIsFoundAndConverted() throws Exception {
        String mac = LicenceKeys.getLocalMacAddress();
        assertTrue(mac, LicenceKeys.isValidHex(mac));
        assertEquals(mac, LicenceKeys.formatMacBytes(LicenceKeys.getLocalMacBytes()));
        assertEquals(mac, LicenceKeys.findMatchingMac(mac));
        // Assumes no interface on the test machine has this address, so no match gives null.
        assertNull(LicenceKeys.findMatchingMac("FEDCBA987654"));

        // Three bytes are padded with zero bytes to six, so 0A1B2C formats as 0A1B2C000000.
        assertEquals("0A1B2C000000", LicenceKeys.formatMacBytes(LicenceKeys.macToBytes("0A1B2C")));
        assertEquals("0A1B2C000000", LicenceKeys.getPaddedMacAddress(new byte[] {0x0A, 0x1B, 0x2C}));
        // Lower-case digits are rejected as well as letters past F.
        assertFalse(LicenceKeys.isValidHex("0a1b2c"));
        assertFalse(LicenceKeys.isValidHex("0A1G"));
    }

    @Test
    public void keyTextRoundTripsAndIsValidated() throws Exception {
        byte[] bytes = {0x12, (byte) 0xF0, 0x7E, (byte) 0x81, 0x33};
        String text = LicenceKeys.encodeBase32(bytes);
        assertArrayEquals(bytes, LicenceKeys.decodeBase32(text));
        LicenceKeys.validateKey(text);

        // Both the digit zero and the letter O sit at index 3 and are rejected the same way.
        for (String key : Arrays.asList("ABC0DE", "ABCODE")) {
            try {
                LicenceKeys.validateKey(key);
                fail(key + " was accepted");
            } catch (ParseException ex) {
                // The offset is zero-based (3) while the message counts from one (position 4).
                assertEquals(3, ex.getErrorOffset());
                assertEquals(String.format("Invalid Character '%c' at position 4 in the Licence Key", key.charAt(3)), ex.getMessage());
            }
        }
    }

    @Test
    public void cipherDecryptsWhatItEncrypts() throws Exception {
        byte[] plain = "licence text".getBytes("UTF-8");
        byte[] sealed = LicenceKeys.createCipher(Cipher.ENCRYPT_MODE).doFinal(plain);
        // Arrays.toString is compared because arrays have no value equality of their own.
        assertNotEquals(Arrays.toString(plain), Arrays.toString(sealed));
        // A separately created decrypting cipher recovers the text, so both calls must build the
        // same key.
        assertArrayEquals(plain, LicenceKeys.createCipher(Cipher.DECRYPT_MODE).doFinal(sealed));
    }
}
