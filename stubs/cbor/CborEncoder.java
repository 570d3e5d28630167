// Stand-in for the CBOR library's encoder (co.nstant.in.cbor.CborEncoder) under its named package; hands on to u1.c_2.
package cbor;

import cbordata.CborItem;

import java.io.OutputStream;

public class CborEncoder {
    private final u1.c_2 encoder;

    public CborEncoder(OutputStream out) {
        encoder = new u1.c_2(out);
    }

    public void encode(CborItem item) throws CborException {
        encoder.b(item);
    }
}
