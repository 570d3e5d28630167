/*
 * Holds the image resource id that the fingerprint screen shows once a mismatch animation ends.
 */
package com.garletra.fido2.ui;

public final class FingerprintErrorRes {
    public static final int FINGERPRINT_ERROR_ICON = 2131689480;
}
