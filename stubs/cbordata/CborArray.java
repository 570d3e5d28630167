// Stand-in for the CBOR library's array (co.nstant.in.cbor.model.Array); y1.c_2 is the same array under its obfuscated name.
package cbordata;

import java.util.ArrayList;
import java.util.List;

public class CborArray extends y1.f_2 {
    protected final List<CborItem> items = new ArrayList<>();

    public CborArray add(CborItem item) {
        items.add(item);
        return this;
    }

    public List<CborItem> getDataItems() {
        return items;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CborArray && items.equals(((CborArray) o).items);
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }
}
