// Stand-in for the CBOR library's text string (co.nstant.in.cbor.model.UnicodeString); y1.u_2 is the same under its obfuscated name.
package cbordata;

public class CborTextString extends y1.f_2 {
    protected final String string;

    public CborTextString(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CborTextString && String.valueOf(string).equals(String.valueOf(((CborTextString) o).string));
    }

    @Override
    public int hashCode() {
        return String.valueOf(string).hashCode();
    }

    @Override
    public String toString() {
        return string;
    }
}
