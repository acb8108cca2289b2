/*
 * Static helpers for a licensing scheme that ties keys to a machine's hardware address and to the
 * program version. Hardware addresses are read from the network interfaces, turned into uppercase
 * hex and right-padded to 12 characters so that they can be compared. Key text uses a 32-symbol
 * Base32 alphabet and is checked by validateKey before decodeBase32. createCipher builds an AES
 * cipher from a password digest, and the version methods compare dotted strings against the three
 * version constants; the class holds no mutable state.
 */
package licensing;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Base64;
import java.util.BitSet;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class LicenceKeys {

    /**
     * These three values are what getVersion and getFullVersion format as "3.10.9" and what
     * isNewerThanCurrent and isOlderThanCurrent compare against.
     */
    public static final int MAJOR_VERSION = 3;
    public static final int MINOR_VERSION = 10;
    public static final int BUILD_VERSION = 9;
    public static final boolean DEBUG_MODE = false;
    public static final String RELEASE_DATE = "December 2018";
    public static final int CHECK_LENGTH = 11;
    public static final int MAX_KEY_LENGTH = 50;
    public static final int ALPHABET_SIZE = 26;
    public static final int BLOCK_SIZE = 16;
    public static final String CIPHER_ALGORITHM = "AES";
    public static final String KEY_ALGORITHM = "AES";
    public static final String DIGEST_ALGORITHM = "MD5";
    public static final String SUPPORT_EMAIL = "licensing@vendor.example";

    private LicenceKeys() {

    }

    /**
     * Holds 32 symbols, so each index 0..31 is one 5-bit group; it has no 'O', '0', '1' or '9',
     * and no lowercase letters.
     */
    private static final char[] BASE32_ALPHABET = "ABCDEFGHIJKLMNPQRSTUVWXYZ2345678".toCharArray();
    /**
     * Uppercase only, so isValidHex rejects lowercase hex such as "a1".
     */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private static String getEncodedPassword() {
        String encodedStr;
        try {
            // The Base64 text itself, not the raw password, is what deriveKey digests. UTF-8 is
            // always supported by Java, so the fallback below is not reached in practice.
            encodedStr = Base64.getEncoder().encodeToString(("<LICENCE_PASSWORD>").getBytes("UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            encodedStr = "Invalid";
        }
        return (encodedStr);
    }

    public static String getVersion() {
        return String.format("%d.%d.%d", MAJOR_VERSION, MINOR_VERSION, BUILD_VERSION);
    }

    // Convert standard MAC format to byte array
    // Seperators are not allowed, only pure hex values
    public static byte[] macToBytes(String mac) {
        // Right-pads short input with '0' so that all six substrings exist: "A1B2C3" becomes
        // "A1B2C3000000" and yields A1 B2 C3 00 00 00. Characters past the twelfth are ignored,
        // and non-hex pairs make parseInt throw NumberFormatException.
        while (mac.length() < 12) {
            mac += "0";
        }
        byte[] bytes = new byte[6];
        // Values above 0x7F wrap when cast, so "A1" (161) is stored as -95.
        bytes[0] = (byte) Integer.parseInt(mac.substring(0, 2), 16);
        bytes[1] = (byte) Integer.parseInt(mac.substring(2, 4), 16);
        bytes[2] = (byte) Integer.parseInt(mac.substring(4, 6), 16);
        bytes[3] = (byte) Integer.parseInt(mac.substring(6, 8), 16);
        bytes[4] = (byte) Integer.parseInt(mac.substring(8, 10), 16);
        bytes[5] = (byte) Integer.parseInt(mac.substring(10, 12), 16);
        return (bytes);
    }

    public static String getLocalMacAddress() throws Exception {
        byte[] mac = getLocalMacBytes();
        return (formatMacBytes(mac));
    }

    public static byte[] getLocalMacBytes() throws Exception {
        byte[] mac;

        InetAddress ip;
        ip = InetAddress.getLocalHost();
        // First tries the interface that carries the local host address.
        NetworkInterface network = NetworkInterface.getByInetAddress(ip);
        mac = network.getHardwareAddress();

        // Falls back to a scan for the first non-virtual interface with at least 3 address bytes.
        // If none qualifies, mac keeps the last interface's value, which may be null or short.
        if (mac == null || mac.length < 3) {
            Enumeration<NetworkInterface> networks;
            networks = NetworkInterface.getNetworkInterfaces();
            while (networks.hasMoreElements()) {
                network = networks.nextElement();
                mac = network.getHardwareAddress();
                if (mac != null && mac.length >= 3 && !network.isVirtual()) {
                    break;
                }
            }
        }

        return (mac);
    }

    public static String formatMacBytes(byte[] macBytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < macBytes.length; i++) {
            // For a byte argument, %02X prints the unsigned value, so -95 becomes "A1" and the
            // output is always two characters per byte.
            sb.append(String.format("%02X", macBytes[i]));
        }
        return (sb.toString());
    }

    public static String getPaddedMacAddress(byte[] macBytes) {
        String mac = formatMacBytes(macBytes);
        return (padMacAddress(mac));
    }

    public static String padMacAddress(String mac) {
        // Strings of 12 or more characters are returned unchanged; a 4-byte address "0A0B0C0D"
        // becomes "0A0B0C0D0000".
        while (mac.length() < 12) {
            mac += "0";
        }
        return (mac);
    }

    public static String findMatchingMac(String macAddress) throws Exception {
        String paddedMac = padMacAddress(macAddress);
        Enumeration<NetworkInterface> networks;
        networks = NetworkInterface.getNetworkInterfaces();
        while (networks.hasMoreElements()) {
            NetworkInterface network = networks.nextElement();
            byte[] mac = network.getHardwareAddress();
            // Both sides are compared in padded form, but the unpadded hex of the first matching
            // non-virtual interface is returned. Input must be uppercase to match formatMacBytes
            // output.
            if (mac != null && !network.isVirtual()
                    && paddedMac.equals(getPaddedMacAddress(mac))) {
                return (formatMacBytes(mac));
            }
        }
        return (null);
    }

    // Encode bytes to Base32
    public static String encodeBase32(byte[] bytes) {
        // BitSet.valueOf numbers bits least significant first within each byte. Groups of five
        // start at bit 0, and bits past the end read as zero. So 6 bytes (48 bits) give 10
        // characters, the last covering bits 45 to 49.
        BitSet bits = BitSet.valueOf(bytes);
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < (bytes.length * 8); i += 5) {
            BitSet part = bits.get(i, i + 5);
            str.append(bitsToChar(part));
        }
        return (str.toString());
    }

    private static char bitsToChar(BitSet fiveBits) {
        // An all-zero group yields an empty toByteArray result, so index 0 is returned directly.
        if (fiveBits.isEmpty()) {
            return (BASE32_ALPHABET[0]);
        }
        // The single byte holds the five bits as a value 0..31, with bit 0 least significant, as
        // charToBits expects.
        return (BASE32_ALPHABET[fiveBits.toByteArray()[0]]);
    }

    // Decode from Base32 to bytes
    public static byte[] decodeBase32(String str) {
        BitSet bits = new BitSet();
        char[] chars = str.toCharArray();
        // Each character's five bits go to positions i*5 to i*5+4, reversing encodeBase32. Every
        // character must be in the alphabet, as validateKey checks; otherwise charToBits returns
        // null and fiveBits.get throws NullPointerException.
        for (byte i = 0; i < chars.length; i++) {
            BitSet fiveBits = charToBits(chars[i]);
            bits.set((i * 5) + 0, fiveBits.get(0));
            bits.set((i * 5) + 1, fiveBits.get(1));
            bits.set((i * 5) + 2, fiveBits.get(2));
            bits.set((i * 5) + 3, fiveBits.get(3));
            bits.set((i * 5) + 4, fiveBits.get(4));
        }
        // toByteArray drops trailing zero bytes, so encoding A1 B2 C3 00 00 00 and decoding the
        // result returns only A1 B2 C3.
        return (bits.toByteArray());
    }

    private static BitSet charToBits(char element) {
        // A linear search whose index bits are stored least significant first, the same order that
        // bitsToChar reads.
        for (byte i = 0; i < BASE32_ALPHABET.length; i++) {
            if (element == BASE32_ALPHABET[i]) {
                BitSet s = new BitSet();
                s.set(0, (i & 0x1) > 0);
                s.set(1, (i & 0x2) > 0);
                s.set(2, (i & 0x4) > 0);
                s.set(3, (i & 0x8) > 0);
                s.set(4, (i & 0x10) > 0);
                return (s);
            }
        }
        return (null);
    }

    public static void validateKey(String key) throws ParseException {
        char[] chars = key.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            boolean valid = false;
            for (char c : BASE32_ALPHABET) {
                if (c == chars[i]) {
                    valid = true;
                }
            }
            if (!valid) {
                // The message gives a 1-based position, while the ParseException offset stays
                // 0-based. An empty key passes.
                throw new ParseException(String.format("Invalid Character '%c' at position %d in the Licence Key", chars[i], i + 1), i);
            }
        }
    }

    private static Key deriveKey(char[] password) throws NoSuchAlgorithmException, UnsupportedEncodingException {

        MessageDigest digester = MessageDigest.getInstance(DIGEST_ALGORITHM);
        digester.update(String.valueOf(password).getBytes("UTF-8"));
        // The digest is 16 bytes, which makes a 128-bit AES key.
        byte[] key = digester.digest();

        SecretKeySpec spec = new SecretKeySpec(key, KEY_ALGORITHM);
        return (spec);
    }

    public static Cipher createCipher(int mode) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, UnsupportedEncodingException {

        // Each call makes a new Cipher and derives the key again. The bare "AES" name leaves mode
        // and padding to the provider's default, so encrypting and decrypting sides must use the
        // same provider. mode is a Cipher constant such as ENCRYPT_MODE.
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        Key key = deriveKey(getEncodedPassword().toCharArray());
        cipher.init(mode, key);
        return (cipher);
    }

    public static boolean isValidHex(String mac) {
        char[] chars = mac.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            boolean valid = false;
            for (char c : HEX_DIGITS) {
                if (c == chars[i]) {
                    valid = true;
                }
            }
            if (!valid) {
                return (false);
            }
        }
        return (true);
    }

    public static String getFullVersion() {
        return (String.format("%d.%d.%d", MAJOR_VERSION, MINOR_VERSION, BUILD_VERSION));
    }

    public static int getVersionPart(String versionString, int part) throws Exception {
        try {
            // Version string format is major.minor.build, eg 2.7.1
            String strParts[] = versionString.split("\\.");

            // part 1, 2 and 3 select major, minor and build, so "2.7.1" with part 2 gives 7. Any
            // other part, a missing component ("3.10" with part 3) or non-numeric text is rethrown
            // below as one Exception.
            switch (part) {
                case 1:
                    return (Integer.parseInt(strParts[0]));
                case 2:
                    return (Integer.parseInt(strParts[1]));
                case 3:
                    return (Integer.parseInt(strParts[2]));
            }

            throw new Exception(String.format("Invalid Version part identifier [%d]", part));

        } catch (Exception ex) {
            throw new Exception(String.format(
                    "Unable to identify part %d of the version string %s%n[%s]",
                    part, versionString,
                    ex.getMessage() == null ? ex.getClass() : ex.getMessage()));
        }
    }

    public static boolean isNewerThanCurrent(String versionString, boolean includeBuildVersion) throws Exception {
        int vPart;

        // "UNKNOWN" in any case counts as not newer; isOlderThanCurrent has no such check and
        // throws for it.
        if (versionString.equalsIgnoreCase("UNKNOWN")) {
            return (false);
        }
        // Compares part by part against 3.10.9 and parses later parts only on a tie. So "4" is
        // newer after reading only the major part, and "3.11.0" is newer on its minor part.
        // "3.10.12" is newer only when includeBuildVersion is true, and an equal version gives
        // false.
        vPart = getVersionPart(versionString, 1);
        if (vPart > MAJOR_VERSION) {
            return (true);
        } else if (vPart == MAJOR_VERSION) {
            vPart = getVersionPart(versionString, 2);
            if (vPart > MINOR_VERSION) {
                return (true);
            } else if (vPart == MINOR_VERSION && includeBuildVersion) {
                vPart = getVersionPart(versionString, 3);
                if (vPart > BUILD_VERSION) {
                    return (true);
                }
            }
        }

        return (false);
    }

    public static boolean isOlderThanCurrent(String versionString, boolean includeBuildVersion) throws Exception {
        int vPart;

        // Mirrors isNewerThanCurrent with the comparisons reversed: "3.9.20" is older because 9 <
        // 10, and "2" is older without parsing further parts.
        vPart = getVersionPart(versionString, 1);
        if (vPart < MAJOR_VERSION) {
            return (true);
        } else if (vPart == MAJOR_VERSION) {
            vPart = getVersionPart(versionString, 2);
            if (vPart < MINOR_VERSION) {
                return (true);
            } else if (vPart == MINOR_VERSION && includeBuildVersion) {
                vPart = getVersionPart(versionString, 3);
                if (vPart < BUILD_VERSION) {
                    return (true);
                }
            }
        }

        return (false);
    }
}
