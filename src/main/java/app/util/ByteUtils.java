package app.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * Byte, text and number helpers shared by the whole app.
 *
 * <p>Binary values in text form (ids, challenges, keys) are base64url without padding, the
 * WebAuthn JSON form; decoding also accepts padding and the standard alphabet. Hex is lowercase.
 * Null input gives null output unless noted. Byte order is fixed per member by its callers:
 * big-endian for CTAPHID, U2F status words, signCount and the hybrid AES-GCM counter;
 * little-endian for the caBLE HKDF labels, the domain hash and, to round-trip with
 * {@link #intToBytes}, the CTAPHID channel id.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    /** Lowercase hex, two digits per byte: {0x0A, (byte) 0xFF} gives "0aff". */
    public static String toHex(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /** Same as {@link #toHex}. */
    public static String toHexString(byte[] data) {
        return toHex(data);
    }

    /** Hex for log lines; null gives "null". */
    public static String toLogString(byte[] data) {
        return data == null ? "null" : toHex(data);
    }

    /** Base64url without padding. */
    public static String encode(byte[] data) {
        return data == null ? null : Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    /** Same as {@link #encode}: credential and user ids as cached/stored text. */
    public static String toText(byte[] data) {
        return encode(data);
    }

    /** Same as {@link #encode}: the clientData challenge. */
    public static String toBase64Url(byte[] data) {
        return encode(data);
    }

    /** Same as {@link #encode}. */
    public static String encodeToString(byte[] data) {
        return encode(data);
    }

    /** Same as {@link #encode}; stored as a String so {@link #decodeString} reverses it. */
    public static String encodeBytes(byte[] data) {
        return encode(data);
    }

    /** Same as {@link #encode}; stored as a String so {@link #decode} reverses it. */
    public static String parseKey(byte[] data) {
        return encode(data);
    }

    /**
     * Base64url, with or without padding; '+' and '/' are read as '-' and '_'. Malformed input
     * throws IllegalArgumentException.
     */
    public static byte[] decode(String text) {
        if (text == null) {
            return null;
        }
        return Base64.getUrlDecoder().decode(text.trim().replace('+', '-').replace('/', '_'));
    }

    /** Same as {@link #decode}; reverses {@link #toText}. */
    public static byte[] fromText(String text) {
        return decode(text);
    }

    /** Same as {@link #decode}. */
    public static byte[] decodeString(String text) {
        return decode(text);
    }

    /** Same as {@link #decode}: a credential id string to its bytes. */
    public static byte[] toBytes(String text) {
        return decode(text);
    }

    /** {@link #decode} of base64 text held in bytes. */
    public static byte[] decodeBytes(byte[] data) {
        return data == null ? null : decode(new String(data, StandardCharsets.ISO_8859_1));
    }

    /** UTF-8 bytes of the string. */
    public static byte[] toUtf8(String text) {
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }

    /** Same as {@link #toUtf8}. */
    public static byte[] toUtf8Bytes(String text) {
        return toUtf8(text);
    }

    /** Same as {@link #toUtf8}. */
    public static byte[] stringToBytes(String text) {
        return toUtf8(text);
    }

    /** The bytes read as UTF-8. */
    public static String fromUtf8(byte[] data) {
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    /** Same as {@link #fromUtf8}: the display name shown to the user. */
    public static String bytesToString(byte[] data) {
        return fromUtf8(data);
    }

    /** Unsigned value, 0..255: (byte) 0xF0 gives 240. */
    public static int toUnsignedInt(byte b) {
        return b & 0xFF;
    }

    /** Same as {@link #toUnsignedInt}. */
    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    /** Same as {@link #toUnsignedInt}. */
    public static int byteToInt(byte b) {
        return b & 0xFF;
    }

    /** Same as {@link #toUnsignedInt}; a JSON number. */
    public static int fromByte(byte b) {
        return b & 0xFF;
    }

    /** Same as {@link #toUnsignedInt}. */
    public static int toInt(byte b) {
        return b & 0xFF;
    }

    /** Big-endian value of up to four bytes: {0, 0, 1, 2} gives 258. */
    public static int toInt(byte[] data) {
        int value = 0;
        for (byte b : data) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /** Four bytes, little-endian: 1 gives {1, 0, 0, 0}. */
    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /** HKDF info label, four bytes little-endian: 3 gives {3, 0, 0, 0}. */
    public static byte[] labelBytes(int label) {
        return new byte[]{(byte) label, (byte) (label >> 8), (byte) (label >> 16), (byte) (label >> 24)};
    }

    /** Four bytes, big-endian: 1 gives {0, 0, 0, 1}. */
    public static byte[] counterBytes(int counter) {
        return new byte[]{(byte) (counter >> 24), (byte) (counter >> 16), (byte) (counter >> 8), (byte) counter};
    }

    /** Two bytes, big-endian: 0x0102 gives {1, 2}. */
    public static byte[] shortToBytes(short value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /** Signed big-endian short at offset: {0x90, 0x00} gives (short) 0x9000. */
    public static short readShort(byte[] data, int offset) {
        return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
    }

    /** Writes value big-endian at offset, the inverse of {@link #readShort}. */
    public static void writeShort(byte[] dest, short offset, short value) {
        dest[offset] = (byte) (value >> 8);
        dest[offset + 1] = (byte) value;
    }

    /** Little-endian int at offset, the inverse of {@link #intToBytes}. */
    public static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8)
                | ((data[offset + 2] & 0xFF) << 16) | ((data[offset + 3] & 0xFF) << 24);
    }

    /** Little-endian long at offset. */
    public static long readLong(byte[] data, int offset) {
        long value = 0;
        for (int i = 7; i >= 0; i--) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    /** The parts joined in order; null parts are skipped. */
    public static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part == null ? 0 : part.length;
        }
        byte[] result = new byte[length];
        int pos = 0;
        for (byte[] part : parts) {
            if (part != null) {
                System.arraycopy(part, 0, result, pos, part.length);
                pos += part.length;
            }
        }
        return result;
    }

    /** Joins two arrays that may be null: a null side gives the other one unchanged. */
    public static byte[] concatNullable(byte[] first, byte[] second) {
        if (first == null) {
            return second;
        }
        return second == null ? first : concat(first, second);
    }

    /** System.arraycopy. */
    public static void copy(byte[] src, int srcPos, byte[] dest, int destPos, int length) {
        System.arraycopy(src, srcPos, dest, destPos, length);
    }

    /** Reverses the array in place; null is ignored. */
    public static void reverse(byte[] data) {
        if (data == null) {
            return;
        }
        for (int i = 0, j = data.length - 1; i < j; i++, j--) {
            byte tmp = data[i];
            data[i] = data[j];
            data[j] = tmp;
        }
    }

    /** Arrays.equals: same length and content, or both null. */
    public static boolean bytesEqual(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    /** True for null or zero length. */
    public static boolean isEmpty(byte[] data) {
        return data == null || data.length == 0;
    }
}
