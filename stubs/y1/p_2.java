// Stand-in for the CBOR library's simple value type (co.nstant.in.cbor.model.SimpleValueType) under its obfuscated name.
package y1;

public enum p_2 {
    FALSE(20), TRUE(21), NULL(22), UNDEFINED(23);

    public final int value;

    p_2(int value) {
        this.value = value;
    }
}
