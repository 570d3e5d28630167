/*
 * Holds the state shared by every parsed request: the original intent, its source and origin, a
 * parse error, the parsed options and a statistics event that collects parameters. Factories fill
 * this state through the setters. A reply is built by makeResponseSuccess or
 * makeResponseException. Each records a status code and then asks the subclass hook for an intent.
 * If the hook gives none, it falls back to a generic Fido2IntentHandler intent that carries the
 * original request id.
 */
package fido2.request;

import android.content.Intent;

import webauthn.BaseRequest;
import webauthn.ClientResponse;
import webauthn.ErrorCode;

import fido.client.api.ErrorException;
import fido.client.api.RequestSource;

import fido2.WebAuthnException;

import app.support.StatisticAgent;
import app.util.ByteUtils;
import app.util.Logger2;

public class CredentialRequest {

    public final StatisticAgent.Event params;
    public String origin;
    public RequestSource source;
    public ErrorException error;
    public final Intent intent;
    public BaseRequest requestOptions;

    public CredentialRequest(Intent intent) {
        params = new StatisticAgent.Event();
        this.intent = intent;
    }

    public final String getOrigin() {
        return origin;
    }

    public final ErrorException getError() {
        return error;
    }

    public final Intent getIntent() {
        return intent;
    }

    public final BaseRequest getRequestOptions() {
        return requestOptions;
    }

    public final String getRequestJson() {
        // Returns the rp id of the options, or null when no options have been set.
        return requestOptions != null ? requestOptions.getRpId() : null;
    }

    public final RequestSource getSource() {
        return source;
    }

    public final StatisticAgent.Event getParams() {
        return params;
    }

    public final Intent makeResponseException(Exception ex) {
        Logger2.error("CredentialRequest", "makeResponseException", ex);
        int statusCode;
        if (ex instanceof ErrorException) {
            // An ErrorException's code byte is converted to an int with ByteUtils.toInt.
            statusCode = ByteUtils.toInt(((ErrorException)ex).getError().getCode());
        }
        else {
            if (ex instanceof WebAuthnException) {
                // WebAuthnException codes are offset by 256 before they are recorded, so a code of
                // 48 is recorded as 304.
                statusCode = 256 + ((WebAuthnException) ex).getErrorCode();
            }
            else {
                statusCode = (int)ErrorCode.UNKNOWN.getCode();
            }
        }
        addParam("statusCode", statusCode);
        addParam("errorMsg", ex.getMessage());

        // Subclasses return null for sources they don't handle. The default error intent then gets
        // the request id copied from the incoming intent.
        Intent intent = onResponseException(ex);
        if (intent == null) {
            Logger2.info("CredentialRequest", "makeResponseException default");
            intent = Fido2IntentHandler.createErrorIntent(ex);
            Fido2IntentHandler.copyRequestId(this.intent, intent);
        }
        return intent;
    }

    public final Intent makeResponseSuccess(ClientResponse authenticatorResponse) {
        Logger2.info("CredentialRequest", "makeResponseSuccess");
        // Success is recorded as status 0 before the hook runs. A subclass hook that fails calls
        // makeResponseException, which adds its own statusCode param.
        addParam("statusCode", 0);

        Intent intent = onResponseSuccess(authenticatorResponse);
        if (intent == null) {
            Logger2.info("CredentialRequest", "makeResponseSuccess default");
            intent = Fido2IntentHandler.createResponseIntent(ErrorCode.OK, authenticatorResponse);
            Fido2IntentHandler.copyRequestId(this.intent, intent);
        }
        return intent;
    }

    public Intent onResponseSuccess(ClientResponse authenticatorResponse) {
        return null;
    }

    public Intent onResponseException(Exception ex) {
        return null;
    }

    public final void addParam(String key, Object value) {
        params.putParam(key, value);
    }

    public final void setOrigin(String origin) {
        this.origin = origin;
    }

    public final void setError(ErrorException error) {
        this.error = error;
    }

    /**
     * The options' operation becomes the statistics source. Options are null when the message is
     * missing or does not parse; the client's state check answers that.
     */
    public final void setRequestOptions(BaseRequest options) {
        this.requestOptions = options;
        params.source = options == null ? null : options.getOperation();
    }

    public final void setSource(RequestSource source) {
        this.source = source;
        // A null source is recorded as the text Null instead of calling name() on null.
        addParam("source", source == null ? "Null" : source.name());
    }
}
