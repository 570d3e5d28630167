// Stand-in for the CBOR library's negative integer (co.nstant.in.cbor.model.NegativeInteger, holding the negative value);
// y1.l_2 is the same under its obfuscated name.
package cbordata;

import java.math.BigInteger;

public class CborBigNumber extends y1.f_2 {
    protected final BigInteger value;

    public CborBigNumber(long value) {
        this.value = BigInteger.valueOf(value);
    }

    public CborBigNumber(BigInteger value) {
        this.value = value;
    }

    public BigInteger getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CborBigNumber && value.equals(((CborBigNumber) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
