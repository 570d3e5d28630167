/*
 * Stand-in for the vendor certificate SDK's reader of the GMCert extension (not available here).
 * Declared format of the extension text: "keyAlias" or "keyAlias;certAlias", UTF-8.
 */
package cert;

import java.nio.charset.StandardCharsets;

import fido2.WebAuthnException;

public final class GmCertificate {
    private final String keyAlias;
    private final String certAlias;

    private GmCertificate(String keyAlias, String certAlias) {
        this.keyAlias = keyAlias;
        this.certAlias = certAlias;
    }

    /** Empty or missing text, or an empty key alias, is error 2 (a missing parameter). */
    public static GmCertificate parse(byte[] data) throws WebAuthnException {
        String text = data == null ? "" : new String(data, StandardCharsets.UTF_8);
        int split = text.indexOf(';');
        String keyAlias = split < 0 ? text : text.substring(0, split);
        if (keyAlias.isEmpty()) {
            throw new WebAuthnException((byte) 2, "GMCert has no key alias");
        }
        return new GmCertificate(keyAlias, split < 0 || split == text.length() - 1 ? null : text.substring(split + 1));
    }

    public String getKeyAlias() {
        return keyAlias;
    }

    public boolean hasCertAlias() {
        return certAlias != null;
    }

    public String getCertAlias() {
        return certAlias;
    }
}
