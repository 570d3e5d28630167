// Stand-in for the CBOR library's array under its obfuscated name (i = add, j = items); one family with cbordata.CborArray.
package y1;

import cbordata.CborArray;
import cbordata.CborItem;

import java.util.ArrayList;
import java.util.List;

public class c_2 extends CborArray {
    public c_2 i(CborItem item) {
        add(item);
        return this;
    }

    public List<f_2> j() {
        List<f_2> list = new ArrayList<>();
        for (CborItem item : getDataItems()) {
            list.add((f_2) item);
        }
        return list;
    }
}
