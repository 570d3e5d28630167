/*
 * Runs facet validation through a vendor-supplied VendorValidateListener instead of the built-in
 * HTTPS lists, and turns every outcome other than a valid ValidateResult into an ErrorException
 * with SECURITY_ERR.
 */
package fido.facet;

import android.content.Context;

import webauthn.ErrorCode;

import fido.client.api.ErrorException;
import fido.client.api.RequestSource;

import app.util.Logger2;

import java.util.UUID;

/**
 * vendor回调校验id，走vendor自身逻辑校验
 */
public class VendorValidator {
    private static final String TAG = "VendorValidator";

    public final Context context;
    public final FacetIdsValidator.VendorValidateListener listener;

    public VendorValidator(Context context, FacetIdsValidator.VendorValidateListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void validate(String rpId, String callingPackage, String fingerprint, boolean isBrowser, RequestSource source)
            throws ErrorException {
        // A fresh random serial number goes to the listener and appears in every failure message,
        // so a failure can be matched with the listener's record of the same call.
        String serialNo = UUID.randomUUID().toString();
        try {
            ValidateResult result;
            if (isBrowser) {
                result = listener.validateVendor(serialNo, rpId, callingPackage, fingerprint);
            } else {
                // Only the candidate url list built by the constructor is used here; this method
                // calls no request method on the validator.
                AppFacetValidator validator = new AppFacetValidator(context, rpId,
                        callingPackage, fingerprint, source);
                result = listener.validateVendorWithFingerprints(serialNo, rpId, callingPackage, fingerprint, validator.getUrl());
            }

            if (result == null || !result.isValid()) {
                String reason = result == null ? "ValidateResult is null" : result.getMessage();
                throw new ErrorException(ErrorCode.SECURITY_ERR,
                        String.format("vendor validate failed : message=%1$s。serialNo=%2$s", reason, serialNo));
            }

            Logger2.info(TAG, "vendor validate is trusted");
        } catch (Exception e) {
            // ErrorExceptions, including the one thrown just above, pass through unchanged; any
            // other exception is wrapped, so callers only ever see ErrorException.
            if (e instanceof ErrorException) {
                throw e;
            }

            Logger2.error(TAG, "validate Exception", e);
            throw new ErrorException(ErrorCode.SECURITY_ERR,
                    String.format("vendor validate failed : message=%1$s。serialNo=%2$s", e, serialNo));
        }
    }
}
