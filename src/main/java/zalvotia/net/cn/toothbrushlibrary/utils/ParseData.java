/*
 * Stateless static helpers shared by frame builders and parsers: number-to-byte conversions,
 * unsigned reads of byte ranges, hex text in both directions, and array slicing and joining.
 */
package zalvotia.net.cn.toothbrushlibrary.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Byte, number and text conversions for the toothbrush frames. Multi-byte numbers are big-endian
 * (high byte first) and read unsigned.
 */
public class ParseData {

    /**
     * Four bytes, high first; e.g. 0x0105 gives 00 00 01 05.
     */
    public static byte[] int2Bytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * Reads the whole array, so only arrays of up to four bytes fit an int.
     */
    public static int bytes2Int(byte[] b) {
        return byte2int(0, b.length - 1, b);
    }

    /**
     * Eight bytes, high first; 0x0102030405060708 gives 01 02 through 08.
     */
    public static byte[] long2Bytes(long value) {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++) {
            b[i] = (byte) (value >> (8 * (7 - i)));
        }
        return b;
    }

    /**
     * @return the low two bytes of value, high first
     */
    public static byte[] int2byte(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * @return b[from]..b[to], both included, as an unsigned big-endian number
     */
    public static int byte2int(int from, int to, byte[] b) {
        int value = 0;
        for (int i = from; i <= to; i++) {
            // Masking with 0xFF stops sign extension, so {0x01, 0x02} gives 258 and {0xFF} gives
            // 255, not -1.
            value = (value << 8) | (b[i] & 0xFF);
        }
        return value;
    }

    public static int getData(int from, int to, byte[] b) {
        return byte2int(from, to, b);
    }

    public static int getData(byte b) {
        return b & 0xFF;
    }

    /**
     * @return the bytes as upper-case hex pairs separated by spaces, e.g. "AC 00 05"
     */
    public static String arr2Str(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(addZero(binaryToHex(b[i])));
        }
        return sb.toString();
    }

    /**
     * @return the bytes as upper-case hex with no separator, e.g. "00001A2B"
     */
    public static String toHexString(byte[] b) {
        return arr2Str(b).replace(" ", "");
    }

    /**
     * Each pair of hex digits becomes one byte, e.g. "1A2B" gives {0x1A, 0x2B}; an odd last digit
     * is ignored, and a non-hex pair throws NumberFormatException.
     */
    public static byte[] toByteArray(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    public static boolean isDeviceSN(String deviceSN) {
        // null fails, and at least one hex digit of either case is required.
        return deviceSN != null && deviceSN.matches("[0-9A-Fa-f]+");
    }

    /**
     * Reverses b[from]..b[to], both included, in place.
     */
    public static byte[] reverse(byte[] b, int from, int to) {
        // Two indices walk inward and stop when they meet, so the middle byte of an odd range
        // stays put and from >= to changes nothing.
        for (int i = from, j = to; i < j; i++, j--) {
            byte t = b[i];
            b[i] = b[j];
            b[j] = t;
        }
        return b;
    }

    public static String getTime(long millis) {
        // Formats in the device's default time zone; Locale.US only fixes the digits.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /**
     * @return b[from]..b[to - 1]
     */
    public static byte[] subBytes(byte[] b, int from, int to) {
        // Here to is exclusive, unlike byte2int, where both ends are included.
        byte[] sub = new byte[to - from];
        System.arraycopy(b, from, sub, 0, sub.length);
        return sub;
    }

    /**
     * Left-pads a one-character string with "0".
     */
    public static String addZero(String s) {
        return s.length() < 2 ? "0" + s : s;
    }

    public static String binaryToHex(byte b) {
        // The mask keeps negative bytes positive: (byte) 0xAC gives "AC", and addZero turns "5"
        // into "05" for arr2Str.
        return Integer.toHexString(b & 0xFF).toUpperCase(Locale.US);
    }

    public static int binaryToDecimal(byte b) {
        return b & 0xFF;
    }
}
