package app.attest;

import android.text.TextUtils;

import co.nstant.in.cbor.model.DataItem;
import app.util.ByteUtils;
import app.util.JsonHelper;

public final class PasskeyV1 extends PasskeyObject<byte[]> {

    // Data type with 690 lengths
    // 4 bytes timestamp
    // 128 bytes rpID
    // 128 bytes username
    // 32 bytes userID
    // 32 bytes clientDataHash
    // 128 bytes typeAk
    // 128 bytes keyHandle
    // 2  bytes signCounter
    // 96 bytes credential
    public int timeStamp;
    public String rpID;
    public String username;
    public String userID;
    public String clientDataHash;
    public String typeAk;
    public String keyHandle;
    public int signCounter;
    public String credential;

    @Override
    public boolean isValid() {
        return !TextUtils.isEmpty(rpID) && !TextUtils.isEmpty(keyHandle);
    }


    public static int getDataLength() {
        return 690;
    }

    @Override
    public byte[] toBytes() {
        // Every field sits at a fixed offset: 4 + (2+128) + (2+128) + (2+32) + (2+32) + (2+128) +
        // (2+128) + 2 + 96 = 690. Each value must fit its slot, because the next field's offset
        // does not depend on the value's length. Unused slot bytes stay zero.
        byte[] output = new byte[getDataLength()];
        int size = 0;


        // Write int timestamp
        byte[] timeStampByte = writeInt(timeStamp);
        System.arraycopy(timeStampByte, 0, output, size, timeStampByte.length);
        size += timeStampByte.length;

        // Write 128 bytes rpID
        byte[] rpIDByte = ByteUtils.toUtf8(rpID);
        // The length prefix is the low two bytes of the little-endian int. For example, a 20-byte
        // rpID writes 0x14 0x00, so lengths are limited to 65535.
        System.arraycopy(writeInt(rpIDByte.length), 0, output, size, 2);
        System.arraycopy(rpIDByte, 0, output, size + 2, rpIDByte.length);
        size += 128 + 2;

        // Write 128 bytes username
        byte[] usernameByte = ByteUtils.toUtf8(username);
        System.arraycopy(writeInt(usernameByte.length), 0, output, size, 2);
        System.arraycopy(usernameByte, 0, output, size + 2, usernameByte.length);
        size += 128 + 2;

        // Write 32 bytes userID
        byte[] userIDByte = ByteUtils.decode(userID);
        System.arraycopy(writeInt(userIDByte.length), 0, output, size, 2);
        System.arraycopy(userIDByte, 0, output, size + 2, userIDByte.length);
        size += 32 + 2;

        // Write 32 bytes clientDataHash
        byte[] clientDataHashByte = ByteUtils.decode(clientDataHash);
        System.arraycopy(writeInt(clientDataHashByte.length), 0, output, size, 2);
        System.arraycopy(clientDataHashByte, 0, output, size + 2, clientDataHashByte.length);
        size += 32 + 2;

        // Write 128 bytes typeAk
        byte[] typeAkByte = ByteUtils.decode(typeAk);
        System.arraycopy(writeInt(typeAkByte.length), 0, output, size, 2);
        System.arraycopy(typeAkByte, 0, output, size + 2, typeAkByte.length);
        size += 128 + 2;

        // Write 128 bytes keyHandle
        byte[] keyHandleByte = ByteUtils.decode(keyHandle);
        System.arraycopy(writeInt(keyHandleByte.length), 0, output, size, 2);
        System.arraycopy(keyHandleByte, 0, output, size + 2, keyHandleByte.length);
        size += 128 + 2;

        // Write signCounter
        System.arraycopy(writeInt(signCounter), 0, output, size, 2);


        // Write 96 bytes credential
        byte[] credentialByte = ByteUtils.decode(credential);
        System.arraycopy(credentialByte, 0, output, size + 2, credentialByte.length);

        return output;
    }


    @Override
    public DataItem toCbor() {

        var fd = new PasskeyV2();
        fd.timeStamp = timeStamp;
        fd.rpID = rpID;

        // A V1 record has a single user id and a single name, so each fills both V2 fields.
        // PasskeyV2.toBytes maps uniqueID and userDisplayName back to them.
        fd.uniqueID = fd.userID = userID;

        fd.userDisplayName = fd.username = username;

        fd.signCounter = signCounter;

        fd.keyHandle = keyHandle;
        fd.credential = credential;

        return fd.toCbor();
    }


    /**
     * Change int to bytesArray with length = 4
     *
     * @param value - Int
     * @return - Byte Array with length = 4
     */
    public final byte[] writeInt(int value) {
        // Little-endian. For example, 300 (0x012C) becomes {0x2C, 0x01, 0x00, 0x00}.
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (value & 0xFF);
        bytes[1] = (byte) ((value >> 8) & 0xFF);
        bytes[2] = (byte) ((value >> 16) & 0xFF);
        bytes[3] = (byte) ((value >> 24) & 0xFF);
        return bytes;
    }

    /**
     * Change from byte[] to int
     *
     * @param src - Byte Array with length = 4
     * @return int value
     */
    public final int readInt(byte[] src) {
        // Returns -1 for a null array or one that is not exactly 4 bytes, so callers must pad
        // shorter inputs.
        if (src == null || src.length != 4) {
            return -1;
        }
        return (src[0] & 0XFF) |
                (src[1] & 0XFF) << 8 |
                (src[2] & 0XFF) << 16 |
                (src[3] & 0XFF) << 24;
    }


    /**
     * Read length of byte Array from 2 byte header(Unsigned short) and read byte array
     *
     * @param array       - Data
     * @param startOffset - start offset to read
     * @return - Byte array read from data
     */
    public final byte[] readLengthPrefixed(byte[] array, int startOffset) {
        // Only two header bytes are copied into a zeroed 4-byte buffer, so readInt yields an
        // unsigned value from 0 to 65535. For example, 0x80 0x00 gives 128.
        byte[] sizeByte = new byte[4];
        System.arraycopy(array, startOffset, sizeByte, 0, 2);

        int length = readInt(sizeByte);

        byte[] result = new byte[length];
        System.arraycopy(array, startOffset + 2, result, 0, length);

        return result;
    }


    /**
     * array sub copy
     *
     * @param array  - source array
     * @param start  - start offset
     * @param length - length for copy
     * @return sub byte array
     */
    public final byte[] copyRange(byte[] array, int start, int length) {
        byte[] subArray = new byte[length];
        System.arraycopy(array, start, subArray, 0, length);
        return subArray;
    }

    /**
     * parse the fields from data, if failed, return false
     *
     * @param bytes -- data for parsing
     * @return -- return false if failed to parse data
     */
    public boolean parse(byte[] bytes) {

        // Only a buffer of exactly 690 bytes is accepted. Any other size returns false and leaves
        // the fields untouched.
        if (bytes == null || bytes.length != getDataLength()) {
            return false;
        }

        int offset = 0;

        // Parse timestamp
        byte[] rawTimeStamp = copyRange(bytes, 0, 4);
        offset += rawTimeStamp.length;

        timeStamp = readInt(rawTimeStamp);


        // Parse 128 bytes rpID
        byte[] rawRpId = readLengthPrefixed(bytes, offset);
        rpID = ByteUtils.fromUtf8(rawRpId);
        offset += 128 + 2;

        // Parse 128 bytes username
        byte[] rawUsername = readLengthPrefixed(bytes, offset);
        username = ByteUtils.fromUtf8(rawUsername);
        offset += 128 + 2;

        // Parse 32 bytes userId
        byte[] rawUserId = readLengthPrefixed(bytes, offset);
        userID = ByteUtils.encode(rawUserId);
        offset += 32 + 2;

        // Parse 32 bytes clientDataHash
        byte[] rawClientDataHash = readLengthPrefixed(bytes, offset);
        clientDataHash = ByteUtils.encode(rawClientDataHash);
        offset += 32 + 2;

        // Parse 128 bytes typeAk
        byte[] rawTypeAk = readLengthPrefixed(bytes, offset);
        typeAk = ByteUtils.encode(rawTypeAk);
        offset += 128 + 2;

        // Parse 128 bytes keyHandle
        byte[] rawKeyHandle = readLengthPrefixed(bytes, offset);
        keyHandle = ByteUtils.encode(rawKeyHandle);
        offset += 128 + 2;

        // Parse signCounter
        byte[] sizeSignCounter = new byte[4];
        // Pads the 2-byte counter to 4 bytes so readInt accepts it instead of returning -1.
        byte[] rawSignCounter = copyRange(bytes, offset, 2);
        System.arraycopy(rawSignCounter, 0, sizeSignCounter, 0, rawSignCounter.length);
        signCounter = readInt(sizeSignCounter);

        offset += 2;

        // Parse 96 bytes credential
        byte[] rawCredential = copyRange(bytes, offset, 96);
        credential = ByteUtils.encode(rawCredential);

        return true;
    }

    @Override
    public String getCredentialId() {
        return credential;
    }

    @Override
    public void setPackageName(String packageName) {

    }

    @Override
    public String getPackageName() {
        return null;
    }

    @Override
    public String getRpId() {
        return rpID;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getUserId() {
        return userID;
    }

    @Override
    public String getUniqueId() {
        return userID;
    }


    @Override
    public String toJson() {
        return JsonHelper.toJson(this);
    }
}
