/*
 * Turns an incoming intent into a typed CredentialRequest and builds the generic reply intents.
 * Each retrieve method reads the operation extra and lets a factory in the matching request class
 * parse it. It then stamps the source and, for public and privileged callers, the caller's package
 * as origin. Unknown or missing operations do not throw: they come back as a plain
 * CredentialRequest carrying a NOT_SUPPORTED_ERR error. Reply intents carry a JSON message, a
 * numeric status and a fixed version code, and copyRequestId links them to their request.
 */
package fido2.request;

import android.content.Intent;
import android.text.TextUtils;

import webauthn.ClientResponse;
import webauthn.ErrorCode;
import webauthn.ErrorResponse;
import webauthn.FallbackRequest;
import webauthn.OtherRequest;
import webauthn.PinUpdateRequest;
import webauthn.TuiSetRequest;

import fido.client.api.ErrorException;
import fido.client.api.RequestSource;

import fido2.WebAuthnException;

import app.util.ByteUtils;
import app.util.JsonHelper;
import app.util.Logger2;

public final class Fido2IntentHandler {

    public static Intent createResponseIntent(ErrorCode errorCode, ClientResponse response) {
        Intent intent = new Intent();
        if (response != null) {
            // A null response leaves the message extra out, so only status and versionCode are
            // sent.
            intent.putExtra("message", JsonHelper.toJson(response));
        }
        intent.putExtra("status", ByteUtils.toInt(errorCode.getCode()));
        // Every reply intent built here carries the same constant version code, 210.
        intent.putExtra("versionCode", 210);
        return intent;
    }

    public static Intent createErrorIntent(Exception ex) {
        ErrorCode errorCode;
        ErrorResponse response;
        if (ex instanceof ErrorException) {
            errorCode = ((ErrorException)ex).getError();
            // For an ErrorException, the status is its own ErrorCode and only the message goes
            // into the body.
            response = new ErrorResponse(ex.getMessage());
        }
        else if (ex instanceof WebAuthnException) {
            // WebAuthnException replies use status OTHER and carry the exception's own numeric
            // code inside the ErrorResponse.
            errorCode = ErrorCode.OTHER;
            response = new ErrorResponse(((WebAuthnException)ex).getErrorCode(), ex.getMessage());
        }
        else {
            errorCode = ErrorCode.UNKNOWN;
            // Other exceptions become UNKNOWN with the full toString, so the exception class name
            // is included.
            response = new ErrorResponse(ex.toString());
        }
        return createResponseIntent(errorCode, response);
    }

    public static CredentialRequest retrieveRequest(RequestSource source, Intent intent, String callerPackageName) {
        if (RequestSource.PROVIDER == source) {
            return retrieveRequestFromProvider(intent);
        }
        if (RequestSource.PUBLIC == source) {
            return retrieveRequestFromPublic(intent, callerPackageName);
        }
        // Any source other than PROVIDER or PUBLIC ends up here, including PRIVILEGED and null.
        // setSource is not called, so the request's source stays null.
        final CredentialRequest request = new CredentialRequest(intent);
        request.setError(new ErrorException(ErrorCode.NOT_SUPPORTED_ERR, String.format("The RequestSource is not supported(%1$s)", source)));
        return request;
    }

    public static CredentialRequest retrieveRequestFromPrivileged(Intent intent, String callerPackageName) {
        final String operation = intent.getStringExtra("operation");
        Logger2.info("Fido2IntentHandler", "retrieveRequestFromPrivileged operation:" + operation);
        CredentialRequest request = new CredentialRequest(intent);
        // The source is set before returning so the statistics event still records it for the
        // empty-operation error.
        if (TextUtils.isEmpty(operation)) {
            request.setSource(RequestSource.PRIVILEGED);
            request.setError(new ErrorException(ErrorCode.NOT_SUPPORTED_ERR, "operation parameter not found in RequestIntent"));
            return request;
        }

        final String message = intent.getStringExtra("message");
        // Unlike the public path, this path logs the full message text.
        Logger2.info("Fido2IntentHandler", "message:" + message);
        switch (operation) {
            case "query": {
                request = QueryCredentialRequest.createPublicQueryRequest(intent, message);
                break;
            }
            case "delete": {
                request = DeleteCredentialRequest.createDeleteRequest(intent, message);
                break;
            }
            default: {
                request.setError(new ErrorException(ErrorCode.NOT_SUPPORTED_ERR, "operation parameter(" + operation + ") not matched in RequestIntent"));
                break;
            }
        }
        // Origin and source are set after the switch because the factories replace request. Values
        // set earlier would be lost on the new object.
        request.setOrigin(callerPackageName);
        request.setSource(RequestSource.PRIVILEGED);
        return request;
    }

    public static CredentialRequest retrieveRequestFromProvider(Intent intent) {
        final String operation = intent.getStringExtra("operation");
        Logger2.info("Fido2IntentHandler", "retrieveRequestFromProvider operation:" + operation);
        CredentialRequest request = new CredentialRequest(intent);
        if (TextUtils.isEmpty(operation)) {
            request.setSource(RequestSource.PROVIDER);
            request.setError(new ErrorException(ErrorCode.NOT_SUPPORTED_ERR, "operation parameter not found in RequestIntent"));
            return request;
        }

        // The create and sign factories read their data from the intent itself and set their own
        // origin from the calling info, so this method stamps only the source.
        switch (operation) {
            case "reg":
                request = CreateCredentialRequest.createCreateRequest(intent);
                break;
            case "sign":
                request = GetCredentialRequest.createGetRequest(intent);
                break;
            case "query":
                request = QueryCredentialRequest.createQueryRequest(intent);
                break;
            default:
                request.setError(new ErrorException(ErrorCode.NOT_SUPPORTED_ERR, "operation parameter(" + operation + ") not matched in RequestIntent"));
                break;
        }
        request.setSource(RequestSource.PROVIDER);
        return request;
    }

    public static CredentialRequest retrieveRequestFromPublic(Intent intent, String callerPackageName) {
        final String operation = intent.getStringExtra("operation");
        Logger2.info("Fido2IntentHandler", "retrieveRequestFromPublic operation:" + operation);
        CredentialRequest request = new CredentialRequest(intent);
        if (TextUtils.isEmpty(operation)) {
            request.setSource(RequestSource.PUBLIC);
            request.setError(new ErrorException(ErrorCode.NOT_SUPPORTED_ERR, "operation parameter not found in RequestIntent"));
            return request;
        }
        final String message = intent.getStringExtra("message");
        // Only the message length is logged on this path, not its content.
        Logger2.info("Fido2IntentHandler", "message length:" + (message == null ? 0 : message.length()));

        switch (operation) {
            case "reg" : {
                request = CreateCredentialRequest.createPublicCreateRequest(intent, message);
                break;
            }
            case "sign": {
                request = GetCredentialRequest.createPublicGetRequest(intent, message);
                break;
            }
            case "platform_support" : {
                // platform_support and reset need no message, so their options are built empty.
                final OtherRequest options = new OtherRequest();
                request.setRequestOptions(options);
                break;
            }
            case "reset" : {
                final FallbackRequest options = new FallbackRequest();
                request.setRequestOptions(options);
                break;
            }
            case "set_tui" : {
                // The message is parsed here. As setRequestOptions notes, the options stay null
                // when the message is missing or does not parse.
                final TuiSetRequest options = JsonHelper.fromJson(message, TuiSetRequest.class);
                request.setRequestOptions(options);
                break;
            }
            case "update_pin" : {
                final PinUpdateRequest options = JsonHelper.fromJson(message, PinUpdateRequest.class);
                request.setRequestOptions(options);
                break;
            }
            default:
                // An unmatched operation keeps the plain request, which has no options.
                request.setError(new ErrorException(ErrorCode.NOT_SUPPORTED_ERR, "operation parameter(" + operation + ") not matched in RequestIntent"));
                break;
        }

        request.setOrigin(callerPackageName);
        request.setSource(RequestSource.PUBLIC);
        return request;
    }

    public static void copyRequestId(Intent src, Intent dst) {
        // A missing requestid extra is copied as 0.
        int reqId = src.getIntExtra("requestid", 0);
        dst.putExtra("requestid", reqId);
    }
}
