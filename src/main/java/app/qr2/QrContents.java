/*
 * Holds the fields of a QR handshake payload and converts that payload between raw bytes, a CBOR
 * map and the decimal digit string that goes into the code. bytesToDigits and digitsToBytes are
 * inverse chunkings: each 7 bytes become 17 digits, and a shorter tail gets a fixed digit count.
 * parseQrContents fills the inherited fields from map keys 0 to 5, which QrEncoder writes. The ble
 * fields hold the parts of a 16-byte advert plaintext that the subclasses fill. decodeDomain turns
 * the last two bytes of that plaintext into a tunnel server host name.
 */
package app.qr2;

import android.text.TextUtils;

import app.util.ByteUtils;
import app.util.CryptoUtil;
import app.util.Logger2;

import app.noise.crypto.Hkdf;

import fido2.WebAuthnException;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.SimpleValue;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;
import app.attest.CborConverter;
import co.nstant.in.cbor.CborException;

/**
 * Abstract only so that QrEncoder and QrDecoder share these fields and conversions; it declares no
 * abstract methods.
 */
public abstract class QrContents {
    private static final String TAG = "QrContents";

    /**
     * Fixed prefix of the SHA-256 input in decodeDomain; the domain id bytes and one zero byte
     * follow it.
     */
    public static final byte[] domainSeedBytes = {
        'c', 'a', 'B', 'L', 'E', 'v', '2', ' ', 't', 'u', 'n', 'n',
        'e', 'l', ' ', 's', 'e', 'r', 'v', 'e', 'r', ' ', 'd', 'o',
        'm', 'a', 'i', 'n',
    };
    /**
     * Indexed by the two low bits of the hash in decodeDomain, so each of the values 0 to 3 needs
     * an entry.
     */
    public static final String[] domainSuffixes = { ".com", ".org", ".net", ".info", };
    /**
     * Direct lookup table for domain ids below 256; QrEncoder also sends its length as
     * supportDomains, so adding an entry changes both.
     */
    public static final String[] knownDomains = { "cable.ua5v.com", "cable.auth.com", };

    /**
     * Set from key 0 by parseQrContents.
     */
    public byte[] publicKey;
    /**
     * Secret shared through the QR code; QrEncoder fills it with 16 random bytes. The advert keys
     * come from HKDF over it with info 1, and getQrKeyHex uses info 2.
     */
    public byte[] qrKey;

    /**
     * From key 2; QrEncoder sends knownDomains.length here.
     */
    public int supportDomains;
    /**
     * From key 3, in seconds since the epoch as QrEncoder writes it.
     */
    public long timestamp;
    /**
     * True only when key 4 holds the CBOR simple value true.
     */
    public boolean supportLink;
    /**
     * From key 5; null when the tag is unknown, and unchanged when key 5 is absent.
     */
    public QrOperation operation;

    // for ble advert
    public byte[] blePrefix = null;
    /**
     * blePrefix (10 bytes), this nonce (3 bytes) and bleTail (2 bytes) sit at offsets 1, 11 and 14
     * of the 16-byte advert plaintext, after a zero byte at offset 0.
     */
    public byte[] bleNonce = null;
    public byte[] bleTail = null;
    /**
     * Filled by QrDecoder.buildPlaintext with the whole 16-byte block.
     */
    public byte[] blePlaintext = null;

    /**
     * Reads each 7-byte chunk as a little-endian unsigned number and writes it as 17 digits. 17
     * digits are enough because the largest 7-byte value, 2^56 - 1, is 72057594037927935. For
     * example, the chunk 01 00 00 00 00 00 00 becomes 00000000000000001. Null input gives null,
     * and an empty array gives an empty string.
     */
    public String bytesToDigits(byte[] input) {
        if (null == input) {
            return null;
        }

        StringBuilder builder = new StringBuilder();

        byte[] left = input;

        while (left.length >= 7) {
            byte[] part = new byte[7];
            System.arraycopy(left, 0, part, 0, 7);
            // Reversing before the unsigned BigInteger read makes the first byte the least
            // significant.
            ByteUtils.reverse(part);
            BigInteger value = new BigInteger(1, part);
            String decimalVal = value.toString(10);
            // Zero padding keeps every full chunk at exactly 17 digits, which digitsToBytes relies
            // on to split the string.
            for (int zeroIndex = 0; zeroIndex < 17 - decimalVal.length(); zeroIndex++) {
                builder.append("0");
            }
            builder.append(decimalVal);

            byte[] nextLeft = new byte[left.length - 7];
            System.arraycopy(left, 7, nextLeft, 0, left.length - 7);
            left = nextLeft;
        }

        if (left.length > 0) {
            // digit count for 1..6 remaining bytes, one nibble each: 3, 5, 8, 10, 13, 15
            int lenOfZeroPad = (265979184 >> (4 * left.length)) & 0xf;
            ByteUtils.reverse(left);
            BigInteger leftValue = new BigInteger(1, left);
            String leftDecimal = leftValue.toString(10);
            for (int zeroIndex = 0; zeroIndex < lenOfZeroPad - leftDecimal.length(); zeroIndex++) {
                builder.append("0");
            }
            builder.append(leftDecimal);
        }
        return builder.toString();
    }

    // Maps a two-byte domain id to a known tunnel server or derives a hashed "cable." domain from it.
    public String decodeDomain(byte[] domain) throws WebAuthnException {
        // The id is stored little-endian, so the two bytes are swapped before the read. {0x01,
        // 0x00} gives index 1 and the second known domain, while {0x00, 0x01} gives 256 and takes
        // the hashed path. The array needs at least two bytes.
        byte[] domainBigEndian = { domain[1], domain[0] };
        BigInteger value = new BigInteger(1, domainBigEndian);
        int index = value.intValue();

        // Ids below 256 are table lookups only; ids past the table end throw instead of falling
        // through to the hash.
        if (index < 256) {
            if (index >= knownDomains.length) {
                throw new WebAuthnException((byte) 11);
            }
            return knownDomains[index];
        }

        // The hash input is the seed text, then every byte of domain in its given order (not
        // swapped), then one zero byte.
        ByteBuffer byteBuffer = ByteBuffer.allocate(domainSeedBytes.length + domain.length + 1);
        byteBuffer.put(domainSeedBytes);
        byteBuffer.put(domain);
        byteBuffer.put((byte) 0);
        byte[] seed = byteBuffer.array();

        byte[] digest = null;
        try {
            digest = CryptoUtil.sha256(seed);
        } catch (Exception ex) {
            Logger2.info(TAG, "digest failed");
            throw new WebAuthnException((byte) 11);
        }

        byte[] first8Bytes = new byte[8];
        System.arraycopy(digest, 0, first8Bytes, 0, 8);
        // Only the first 8 digest bytes are used: the low two bits of this number choose the
        // suffix, and the rest is spelled in base 32 after an unsigned shift.
        long n = ByteUtils.readLong(first8Bytes, 0);
        int subDomainIndex = (int) (n & 3L);
        n = n >>> 2;

        StringBuilder stringBuilder = new StringBuilder("cable.");
        // Emits one character per 5 bits, lowest bits first, and stops once the remaining bits are
        // all zero. After the 2-bit shift at most 62 bits remain, so the label has at most 13
        // characters.
        for (; n != 0; n = n >>> 5) {
            stringBuilder.append("abcdefghijklmnopqrstuvwxyz234567".charAt((int) (n & 0x1f)));
        }
        stringBuilder.append(domainSuffixes[subDomainIndex & 0x3]);

        String domainName = stringBuilder.toString();
        Logger2.info(TAG, "decodeDomain:" + domainName);
        return domainName;
    }

    /**
     * Keys 0 to 5 set the matching fields. Unknown integer keys and non-integer keys are ignored,
     * and fields whose key is absent keep their previous value. false is returned when decoding
     * throws the caught exception or does not yield a single map; a value of an unexpected type
     * throws ClassCastException out of this method.
     */
    public boolean parseQrContents(byte[] qrContentsBytes) {
        Logger2.info(TAG, "decodeQr");

        try {
            List<DataItem> itemList = CborConverter.decode(qrContentsBytes);
            // Anything other than exactly one top-level map is rejected, for example two
            // concatenated CBOR items.
            if (itemList.size() != 1 || !(itemList.get(0) instanceof Map)) {
                return false;
            }
            Map map = (Map) itemList.get(0);
            for (DataItem key : map.getKeys()) {
                if (key instanceof UnsignedInteger) {
                    int itemKey = ((UnsignedInteger)key).getValue().intValue();
                    switch (itemKey) {
                    case 0:
                        this.publicKey = ((ByteString)map.get(key)).getBytes();
                        Logger2.debug(TAG, "decodeQr publicKey:" + ByteUtils.toHex(publicKey));
                        break;
    
                    case 1:
                        this.qrKey = ((ByteString)map.get(key)).getBytes();
                        break;
    
                    case 2:
                        this.supportDomains = ((UnsignedInteger)map.get(key)).getValue().intValue();
                        Logger2.debug(TAG, "decodeQr supportDomains:" + supportDomains);
                        break;
    
                    case 3:
                        this.timestamp = ((UnsignedInteger)map.get(key)).getValue().longValue();
                        Logger2.debug(TAG, "decodeQr timestamp:" + timestamp);
                        break;
    
                    case 4:
                        SimpleValue boolValue = (SimpleValue)map.get(key);
                        // Any simple value other than true, including false, null or undefined,
                        // sets false.
                        this.supportLink = (boolValue == SimpleValue.TRUE);
                        Logger2.debug(TAG, "decodeQr supportLink:" + supportLink);
                        break;

                    case 5:
                        UnicodeString textValue = (UnicodeString)map.get(key);
                        // An unknown tag stores null here rather than keeping the previous
                        // operation.
                        this.operation = QrOperation.fromTag(textValue.getString());
                        Logger2.debug(TAG, "decodeQr operation:" + operation);
                        break;

                    default:
                    	break;
                    }
                }
            }

            // true only means a well-formed map was read; publicKey or qrKey can still be null if
            // their keys were missing.
            return true;
        } catch (CborException cborException) {
            Logger2.error(TAG, "decodeQr CborException", cborException);
            return false;
        }
    }

    /**
     * Inverse of bytesToDigits: each 17-digit group becomes 7 little-endian bytes, and a shorter
     * tail becomes the byte count its length implies. Tail lengths other than 3, 5, 8, 10, 13 or
     * 15 return null. For example, 20 digits split into 17 plus 3 and give 8 bytes, and an empty
     * string gives an empty array.
     */
    public byte[] digitsToBytes(String digitsContents) {
        String lastString = digitsContents;
        List<byte[]> bytesList = new ArrayList<>();
        int totalBytesLen = 0;

        while (lastString.length() >= 17) {
            String fullString = lastString.substring(0, 17);
            BigInteger fullValue = new BigInteger(fullString, 10);
            // fillZero widens small groups to the full 7 bytes; 00000000000000001 becomes 01
            // followed by six zero bytes.
            byte[] fullValueBytes = bigIntegerToBytes(fullValue, true);
            bytesList.add(fullValueBytes);
            lastString = lastString.substring(17);
            totalBytesLen += fullValueBytes.length;
        }

        if (!lastString.isEmpty()) {
            int bytesLen = 0;
            switch (lastString.length()) {
            case 15:
                bytesLen = 6;
                break;

            case 13:
                bytesLen = 5;
                break;

            case 10:
                bytesLen = 4;
                break;

            case 8:
                bytesLen = 3;
                break;

            case 5:
                bytesLen = 2;
                break;

            case 3:
                bytesLen = 1;
                break;

            default:
                Logger2.warn(TAG, "remain bytes parse failed");
                return null;
            }

            BigInteger lastValue = new BigInteger(lastString, 10);
            // This call does not pad, so the tail 000 yields an empty array, which the copy below
            // widens to one zero byte.
            byte[] lastValueBytes = bigIntegerToBytes(lastValue, false);

            int copyBeginIndex = lastValueBytes.length - bytesLen;
            // small values need fewer bytes; pad the little-endian high end with zeros
            byte[] leftBytes = copyBeginIndex < 0
                ? Arrays.copyOf(lastValueBytes, bytesLen)
                : Arrays.copyOfRange(lastValueBytes, copyBeginIndex, lastValueBytes.length);
            bytesList.add(leftBytes);

            Logger2.info(TAG, "remain bytes length:" + bytesLen);
            totalBytesLen += bytesLen;
        }

        ByteBuffer byteBuffer = ByteBuffer.allocate(totalBytesLen);
        for (byte[] bytes : bytesList) {
            byteBuffer.put(bytes);
        }

        byte[] result = byteBuffer.array();
        Logger2.info(TAG, "digitsToBytes result length:" + result.length);
        return result;
    }

    public byte[] getBlePlaintext() {
        return blePlaintext;
    }

    /**
     * For example, 255 gives toByteArray 00 FF. The leading zero is dropped, fillZero widens the
     * result to 00 00 00 00 00 00 FF, and the reversal returns FF 00 00 00 00 00 00. Without
     * fillZero, zero becomes an empty array.
     */
    public final byte[] bigIntegerToBytes(BigInteger value, boolean fillZero) {
        // Drop the sign byte, optionally left-pad to seven bytes, then return little-endian.
        byte[] original = value.toByteArray();
        // Removes the zero sign byte that toByteArray adds when the top bit of the value is set,
        // as well as the single zero byte of the value 0.
        if ((original[0] & 0xff) == 0) {
            original = Arrays.copyOfRange(original, 1, original.length);
        }

        if (fillZero && original.length < 7) {
            byte[] target = new byte[7];
            System.arraycopy(original, 0, target, 7 - original.length, original.length);
            original = target;
        }
        ByteUtils.reverse(original);
        return original;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public byte[] getQrKey() {
        return qrKey;
    }

    public String getBleNonceHex() {
        return ByteUtils.toHex(bleNonce);
    }

    /**
     * Derives 16 bytes from qrKey with HKDF and info 2, apart from the info 1 advert keys, and
     * returns them as hex. qrKey must already be set by parsing or by genQrInitCode.
     */
    public String getQrKeyHex() {
        byte[] info = ByteUtils.intToBytes(0x2);
        byte[] qrKeyHkdf = Hkdf.hkdf(qrKey, info, 16);
        return ByteUtils.toHex(qrKeyHkdf);
    }

    /**
     * Operation tags sent under key 5: genQrInitCode writes the tag through toString, and
     * parseQrContents maps it back with fromTag.
     */
    public enum QrOperation {
        REG("mc"),
        SIGN("ga"),
        ;

        public final String tag;

        QrOperation(String tag) {
            this.tag = tag;
        }

        /**
         * Linear scan over the constants; a null or unmatched tag returns null, since no constant
         * has a null tag.
         */
        public static QrOperation fromTag(String tag) {
            for (QrOperation op : QrOperation.values()) {
                if (TextUtils.equals(op.tag, tag)) {
                    return op;
                }
            }
            return null;
        }

        @Override
        public final String toString() {
            return tag;
        }

    }
}
