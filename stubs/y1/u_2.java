// Stand-in for the CBOR library's text string under its obfuscated name (i = string); one family with cbordata.CborTextString.
package y1;

import cbordata.CborTextString;

public class u_2 extends CborTextString {
    public u_2(String string) {
        super(string);
    }

    public String i() {
        return getString();
    }
}
