// Stand-in for the CBOR library's map (co.nstant.in.cbor.model.Map); y1.k_2 is the same map under its obfuscated name.
package cbordata;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class CborMap extends y1.f_2 {
    protected final Map<CborItem, CborItem> entries = new LinkedHashMap<>();

    public CborMap put(CborItem key, CborItem value) {
        entries.put(key, value);
        return this;
    }

    public CborItem get(CborItem key) {
        return entries.get(key);
    }

    public Collection<CborItem> getKeys() {
        return entries.keySet();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CborMap && entries.equals(((CborMap) o).entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }
}
