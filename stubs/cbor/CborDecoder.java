// Stand-in for the CBOR library's decoder (co.nstant.in.cbor.CborDecoder) under its named package; hands on to u1.b_2.
package cbor;

import cbordata.CborItem;

import java.util.ArrayList;
import java.util.List;

public class CborDecoder {
    public static List<CborItem> decode(byte[] bytes) throws CborException {
        return new ArrayList<CborItem>(u1.b_2.b(bytes));
    }
}
