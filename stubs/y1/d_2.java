// Stand-in for the CBOR library's byte string under its obfuscated name (i = bytes, h = setChunked); one family with cbordata.CborByteString.
package y1;

import cbordata.CborByteString;

public class d_2 extends CborByteString {
    public d_2(byte[] bytes) {
        super(bytes);
    }

    public byte[] i() {
        return getBytes();
    }

    // Definite-length strings are the only kind written, so chunking has nothing to change.
    public d_2 h(boolean chunked) {
        return this;
    }
}
