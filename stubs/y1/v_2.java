// Stand-in for the CBOR library's unsigned integer under its obfuscated name (g = value); one family with cbordata.CborInteger.
package y1;

import cbordata.CborInteger;

import java.math.BigInteger;

public class v_2 extends CborInteger {
    public v_2(long value) {
        super(value);
    }

    public v_2(BigInteger value) {
        super(value);
    }

    public BigInteger g() {
        return getValue();
    }
}
