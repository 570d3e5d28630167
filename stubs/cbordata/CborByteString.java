// Stand-in for the CBOR library's byte string (co.nstant.in.cbor.model.ByteString); y1.d_2 is the same under its obfuscated name.
package cbordata;

import java.util.Arrays;

public class CborByteString extends y1.f_2 {
    protected final byte[] bytes;

    public CborByteString(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CborByteString && Arrays.equals(bytes, ((CborByteString) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
