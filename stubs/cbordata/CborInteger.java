// Stand-in for the CBOR library's unsigned integer (co.nstant.in.cbor.model.UnsignedInteger); y1.v_2 is the same under its obfuscated name.
package cbordata;

import java.math.BigInteger;

public class CborInteger extends y1.f_2 {
    protected final BigInteger value;

    public CborInteger(long value) {
        this.value = BigInteger.valueOf(value);
    }

    public CborInteger(BigInteger value) {
        this.value = value;
    }

    public BigInteger getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CborInteger && value.equals(((CborInteger) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
