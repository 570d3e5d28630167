// Stand-in for the CBOR library's simple value (co.nstant.in.cbor.model.SimpleValue) under its obfuscated name: h = TRUE,
// g = FALSE, the same two objects as cbordata.CborBoolean.TRUE / FALSE, which the decoder hands out.
package y1;

import cbordata.CborBoolean;

public class o_2 extends f_2 {
    public static final CborBoolean TRUE = new CborBoolean(p_2.TRUE);
    public static final CborBoolean FALSE = new CborBoolean(p_2.FALSE);
    public static final o_2 h = TRUE;
    public static final o_2 g = FALSE;

    private final p_2 type;

    public o_2(p_2 type) {
        this.type = type;
    }

    public p_2 getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof o_2 && type == ((o_2) o).type;
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }
}
