/*
 * Holds fixed byte sequences: three four-byte arrays and two two-byte arrays, each zero except for
 * its last byte.
 */
package tee.communicator;

public class ProtocolConstants {
    public static final byte[] flag2Bytes = new byte[]{0, 0, 0, 2};
    public static final byte[] flag4Bytes = new byte[]{0, 0, 0, 4};
    public static final byte[] flag16Bytes = new byte[]{0, 0, 0, 16};
    public static final byte[] short4Bytes = new byte[]{0, 4};
    public static final byte[] short8Bytes = new byte[]{0, 8};
}
