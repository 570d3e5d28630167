// Stand-in for the CBOR library's map under its obfuscated name (k = put, i = get, j = keys); one family with cbordata.CborMap.
package y1;

import cbordata.CborItem;
import cbordata.CborMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class k_2 extends CborMap {
    public k_2 k(CborItem key, CborItem value) {
        put(key, value);
        return this;
    }

    public f_2 i(CborItem key) {
        return (f_2) get(key);
    }

    public Collection<f_2> j() {
        List<f_2> keys = new ArrayList<>();
        for (CborItem key : getKeys()) {
            keys.add((f_2) key);
        }
        return keys;
    }
}
