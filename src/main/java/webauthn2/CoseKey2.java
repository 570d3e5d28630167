package webauthn2;

/**
 * An EC2 COSE key built from its algorithm and coordinates.
 */
public class CoseKey2 extends CoseKey {
    public CoseKey2() {
    }

    public CoseKey2(CoseAlgorithm alg, byte[] x, byte[] y) {
        this.alg = alg;
        this.x = x;
        this.y = y;
    }
}
