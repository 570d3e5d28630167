/*
 * Entry point that decides whether the caller of a FIDO request may act for the relying party it
 * names. validate refuses the main thread, skips checks for a LocalTransport that turns them off,
 * and takes the rp id, origin and calling package from the six known request types before passing
 * them to validateFacets. validateFacets picks one path: a VendorValidateListener config hands
 * everything to VendorValidator, a non-empty origin uses BrowserFacetValidator's browser list, and
 * otherwise AppFacetValidator runs, with the browser list's app section as a fallback. Rejections
 * are reported by throwing ErrorException.
 */
package fido.facet;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import webauthn.ErrorCode;
import webauthn.BaseRequest;
import webauthn.DeleteRequest;
import webauthn.PinUpdateRequest;
import webauthn.QueryRequest;
import webauthn.RegisterRequest;
import webauthn.SignRequest;
import webauthn.TuiSetRequest;

import fido.client.api.ErrorException;
import fido.client.api.RequestSource;

import fido2.request.CredentialRequest;

import app.transport.Transport;
import auth.transport.LocalTransport;
import app.fido.FidoUtil;
import app.util.Logger2;

/**
 * facet app id校验起点
 */
public final class FacetIdsValidator {
    private static final String TAG = "FacetIDsValidator";

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    public static volatile FacetIdsValidator instance;

    /**
     * Shared by every caller through the singleton. Its runtime type selects the validation path,
     * and BrowserFacetValidator reads it for its list url; null keeps the built-in paths and the
     * default url.
     */
    public FacetConfig config = null;

    public static FacetIdsValidator getInstance() {
        if (instance == null) {
            synchronized (FacetIdsValidator.class) {
                if (instance == null) {
                    instance = new FacetIdsValidator();
                }
            }
        }

        return instance;
    }

    public final void validateFacets(Context context, String rpId, String origin, String callingPackage, RequestSource source)
            throws ErrorException {
        if (TextUtils.isEmpty(callingPackage)) {
            throw new ErrorException(ErrorCode.SECURITY_ERR, "Cannot obtain calling package name");
        }

        // The fingerprint is computed once from the calling package and passed to whichever path
        // runs.
        String fingerprint = FidoUtil.getSha256Fingerprint(context, callingPackage);
        Context appContext = context.getApplicationContext();

        // A non-empty web origin marks a browser caller; an empty or null origin takes the app
        // path.
        boolean isBrowser = !TextUtils.isEmpty(origin);
        Logger2.info(TAG, "execute isBrowser " + isBrowser);

        // A vendor listener overrides both built-in paths, whether the caller is a browser or an
        // app.
        if (config instanceof FacetIdsValidator.VendorValidateListener) {
            Logger2.info(TAG, "VendorValidateListener execute");

            VendorValidator validator = new VendorValidator(appContext, (VendorValidateListener) config);
            validator.validate(rpId, callingPackage, fingerprint, isBrowser, source);

            return;
        }

        if (isBrowser) {
            BrowserFacetValidator validator = new BrowserFacetValidator(appContext, rpId,
                    callingPackage, fingerprint, source);
            boolean isTrusted = validator.validateBrowser();

            Logger2.info(TAG, "browser isTrusted=" + isTrusted);

            if (!isTrusted) {
                throw new ErrorException(ErrorCode.SECURITY_ERR, "caller browser cannot be trusted");
            }

            return;
        }

        boolean isTrusted;
        // Only an ErrorException from the app check, such as a failed request or an unparsable
        // list, triggers the compat check. A plain false from validateFacetId skips it and is
        // rejected below.
        try {
            AppFacetValidator validator = new AppFacetValidator(appContext, rpId,
                    callingPackage, fingerprint, source);
            isTrusted = validator.validateFacetId();
        } catch (ErrorException e) {
            boolean isCompatTrusted = validateCompat(appContext, rpId, callingPackage, fingerprint, source);
            Logger2.info(TAG, "execute compatibleApp isTrusted=" + isCompatTrusted);
            if (!isCompatTrusted) {
                // The original app-check error is rethrown, so the caller sees why the primary
                // check failed rather than a compat failure.
                throw e;
            }

            return;
        }

        Logger2.info(TAG, "app isTrusted=" + isTrusted);

        if (!isTrusted) {
            throw new ErrorException(ErrorCode.SECURITY_ERR, "caller app cannot be trusted");
        }
    }

    public FacetConfig getConfig() {
        return config;
    }

    /**
     * Checks the caller against the app section of the browser list. Any exception is logged and
     * counted as untrusted, so this method never throws.
     */
    public final boolean validateCompat(Context context, String rpId, String callingPackage, final String fingerprint, RequestSource source) {
        try {
            BrowserFacetValidator validator = new BrowserFacetValidator(context, rpId, callingPackage, fingerprint, source);

            return validator.validateApp();
        } catch (Exception e) {
            Logger2.warn(TAG, e.toString());
        }

        return false;
    }

    public void setConfig(FacetConfig config) {
        this.config = config;
    }

    public void validate(Context context, CredentialRequest request, Transport transport) throws ErrorException {
        // The checks may go to the network, so calling this on the main looper fails at once with
        // a RuntimeException.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("FacetIDsValidator must run work thread");
        }

        // A LocalTransport can turn facet validation off; other transports are always validated.
        if (transport instanceof LocalTransport) {
            if (!((LocalTransport) transport).isValidateFacet()) {
                Logger2.info(TAG, "validate return");

                return;
            }
        }

        BaseRequest baseRequest = request.getRequestOptions();
        // The calling package comes from the outer request, while the web origin that selects the
        // browser path comes from the inner options.
        final String callingPackage = request.getOrigin();
        final RequestSource source = request.getSource();

        if (baseRequest instanceof RegisterRequest) {
            Logger2.info(TAG, "validate PublicKeyCredentialCreationOptions");

            validateFacets(context, ((RegisterRequest) baseRequest).getRp().id, baseRequest.getOrigin(), callingPackage,
                    source);
        } else if (baseRequest instanceof SignRequest) {
            Logger2.info(TAG, "validate PublicKeyCredentialRequestOptions");

            validateFacets(context, ((SignRequest) baseRequest).getRpId(), baseRequest.getOrigin(), callingPackage,
                    source);
        } else if (baseRequest instanceof QueryRequest) {
            Logger2.info(TAG, "validate GetCredentialListOptions");

            validateFacets(context, ((QueryRequest) baseRequest).getRpId(), baseRequest.getOrigin(), callingPackage,
                    source);
        } else if (baseRequest instanceof DeleteRequest) {
            Logger2.info(TAG, "validate DeleteOptions");

            validateFacets(context, ((DeleteRequest) baseRequest).getRpId(), baseRequest.getOrigin(), callingPackage,
                    source);
        } else if (baseRequest instanceof TuiSetRequest) {
            Logger2.info(TAG, "validate SetTuiOptions");

            validateFacets(context, ((TuiSetRequest) baseRequest).getRpId(), baseRequest.getOrigin(), callingPackage,
                    source);
        } else if (baseRequest instanceof PinUpdateRequest) {
            Logger2.info(TAG, "validate UpdatePinOptions");

            validateFacets(context, ((PinUpdateRequest) baseRequest).getRpId(), baseRequest.getOrigin(), callingPackage,
                    source);
        } else {
            // Any other request type returns here without a check.
            Logger2.info(TAG, "validate unknown");
        }
    }

    /**
     * Marker type: setConfig accepts any implementation, and validateFacets and
     * BrowserFacetValidator act only on the two subtypes below.
     */
    public interface FacetConfig {
    }

    public interface UrlConfig extends FacetConfig {
        String getUrl();
    }

    /**
     * Browser callers get validateVendor; app callers get validateVendorWithFingerprints, which
     * also receives AppFacetValidator's candidate urls.
     */
    public interface VendorValidateListener extends FacetConfig {
        ValidateResult validateVendor(String serialNo, String rpId, String callingPackage, String fingerprint);

        ValidateResult validateVendorWithFingerprints(String serialNo, String rpId, String callingPackage, String fingerprint, String[] assetLinkUrls);
    }
}
