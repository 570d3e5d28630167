// Stand-in for the CBOR library's exception under its obfuscated name; one family with cbor.CborException.
package u1;

import cbor.CborException;

public class d_2 extends CborException {
    public d_2(String message) {
        super(message);
    }

    public d_2(Throwable cause) {
        super(cause);
    }
}
