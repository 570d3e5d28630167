// Stand-in for the CBOR library's encoder under its obfuscated name (b = encode): turns the shared cbordata/y1 tree into
// co.nstant.in.cbor model items and lets co.nstant.in.cbor write them (canonical key order, as CTAP2 asks).
package u1;

import cbordata.CborArray;
import cbordata.CborBigNumber;
import cbordata.CborByteString;
import cbordata.CborInteger;
import cbordata.CborItem;
import cbordata.CborMap;
import cbordata.CborTextString;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.NegativeInteger;
import co.nstant.in.cbor.model.SimpleValue;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;
import y1.o_2;

import java.io.OutputStream;
import java.math.BigInteger;

public class c_2 {
    private final CborEncoder encoder;

    public c_2(OutputStream out) {
        encoder = new CborEncoder(out);
    }

    public void b(CborItem item) throws d_2 {
        try {
            encoder.encode(toLibrary(item));
        } catch (co.nstant.in.cbor.CborException e) {
            throw new d_2(e);
        }
    }

    static DataItem toLibrary(CborItem item) throws d_2 {
        if (item instanceof CborMap) {
            CborMap map = (CborMap) item;
            Map out = new Map();
            for (CborItem key : map.getKeys()) {
                out.put(toLibrary(key), toLibrary(map.get(key)));
            }
            return out;
        } else if (item instanceof CborArray) {
            Array out = new Array();
            for (CborItem element : ((CborArray) item).getDataItems()) {
                out.add(toLibrary(element));
            }
            return out;
        } else if (item instanceof CborByteString) {
            return new ByteString(((CborByteString) item).getBytes());
        } else if (item instanceof CborTextString) {
            return new UnicodeString(((CborTextString) item).getString());
        } else if (item instanceof CborInteger) {
            return integer(((CborInteger) item).getValue());
        } else if (item instanceof CborBigNumber) {
            return integer(((CborBigNumber) item).getValue());
        } else if (item instanceof o_2) {
            return new SimpleValue(((o_2) item).getType().value);
        }
        throw new d_2("cannot encode " + item);
    }

    private static DataItem integer(BigInteger value) {
        return value.signum() < 0 ? new NegativeInteger(value) : new UnsignedInteger(value);
    }
}
