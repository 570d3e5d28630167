// Stand-in for the CBOR library's exception (co.nstant.in.cbor.CborException); u1.d_2 is the same under its obfuscated name.
package cbor;

public class CborException extends Exception {
    public CborException(String message) {
        super(message);
    }

    public CborException(Throwable cause) {
        super(cause);
    }
}
