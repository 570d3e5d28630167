// Stand-in for the CBOR library's decoder under its obfuscated name (b = decode): co.nstant.in.cbor reads the bytes and the
// items are rebuilt as the shared y1/cbordata classes (true and false as the o_2.h / o_2.g objects).
package u1;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.NegativeInteger;
import co.nstant.in.cbor.model.SimpleValue;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;
import y1.c_2;
import y1.f_2;
import y1.k_2;
import y1.l_2;
import y1.o_2;
import y1.p_2;
import y1.u_2;
import y1.v_2;

import java.util.ArrayList;
import java.util.List;

public class b_2 {
    public static List<f_2> b(byte[] bytes) throws d_2 {
        List<DataItem> decoded;
        try {
            decoded = CborDecoder.decode(bytes);
        } catch (co.nstant.in.cbor.CborException | RuntimeException e) {
            throw new d_2(e);
        }
        List<f_2> items = new ArrayList<>();
        for (DataItem item : decoded) {
            items.add(fromLibrary(item));
        }
        return items;
    }

    private static f_2 fromLibrary(DataItem item) throws d_2 {
        switch (item.getMajorType()) {
            case MAP:
                Map map = (Map) item;
                k_2 outMap = new k_2();
                for (DataItem key : map.getKeys()) {
                    outMap.k(fromLibrary(key), fromLibrary(map.get(key)));
                }
                return outMap;
            case ARRAY:
                c_2 outArray = new c_2();
                for (DataItem element : ((Array) item).getDataItems()) {
                    outArray.i(fromLibrary(element));
                }
                return outArray;
            case BYTE_STRING:
                return new y1.d_2(((ByteString) item).getBytes());
            case UNICODE_STRING:
                return new u_2(((UnicodeString) item).getString());
            case UNSIGNED_INTEGER:
                return new v_2(((UnsignedInteger) item).getValue());
            case NEGATIVE_INTEGER:
                return new l_2(((NegativeInteger) item).getValue());
            case SPECIAL:
                if (item instanceof SimpleValue) {
                    switch (((SimpleValue) item).getSimpleValueType()) {
                        case TRUE: return o_2.h;
                        case FALSE: return o_2.g;
                        case NULL: return new o_2(p_2.NULL);
                        case UNDEFINED: return new o_2(p_2.UNDEFINED);
                        default: break;
                    }
                }
                break;
            default:
                break;
        }
        throw new d_2("unsupported CBOR item " + item);
    }
}
