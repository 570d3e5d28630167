// Stand-in for the CBOR library's negative integer under its obfuscated name (g = value); one family with cbordata.CborBigNumber.
package y1;

import cbordata.CborBigNumber;

import java.math.BigInteger;

public class l_2 extends CborBigNumber {
    public l_2(long value) {
        super(value);
    }

    public l_2(BigInteger value) {
        super(value);
    }

    public BigInteger g() {
        return getValue();
    }
}
