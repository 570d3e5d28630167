/*
 * Translates exceptions into the error objects that ProviderRequestHelper stores in provider reply
 * intents, with one method for registration and one for sign. ErrorException is mapped by its
 * ErrorCode. WebAuthnException is mapped by comparing its numeric code against values built with
 * toErrorCode. Anything unmatched becomes an unknown error carrying the exception's toString. Each
 * method returns a new intent holding only that error.
 */
package fido2.request;

import android.annotation.SuppressLint;
import android.content.Intent;

import fido.client.api.ErrorException;

import fido2.WebAuthnException;

import credential.exception.CreateCancelledError;
import credential.exception.CreateCredentialError;
import credential.exception.CreateNotSupportedError;
import credential.exception.CreateUnknownError;
import credential.exception.CreateUnsupportedTypeError;
import credential.exception.GetCancelledError;
import credential.exception.GetCredentialError;
import credential.exception.GetNotSupportedError;
import credential.exception.GetUnknownError;

import credential.domerror.AbortError;
import credential.domerror.ConstraintError;
import credential.domerror.DataError;
import credential.domerror.EncodingError;
import credential.domerror.InvalidStateError;
import credential.domerror.NetworkError;
import credential.domerror.NotAllowedError;
import credential.domerror.SecurityError;
import credential.domerror.TimeoutError;

import credential.error.CreatePublicKeyCredentialException;
import credential.error.GetPublicKeyCredentialException;

import credential.provider.ProviderRequestHelper;

@SuppressLint("NewApi")
public final class ResponseIntents {

    // Combines both nibbles of the byte; the flag moves the value into the 256+ range
    public static int toErrorCode(byte esc, boolean secondByte) {
        // Rebuilds the byte as an unsigned value from 0 to 255. For 43, the high nibble 2 and low
        // nibble 11 give 16*2+11 = 43. A negative byte such as -1 gives 16*15+15 = 255. The flag
        // then adds 256, so 48 with true gives 304.
        int r = 16 * (15 & (esc >> 4 & 15)) + (esc & 15);
        return secondByte ? 256 + r : r;
    }

    public static Intent createRegisterErrorIntent(Exception ex) {
        CreateCredentialError err = null;
        if (ex instanceof ErrorException) {
            // ErrorCode values not listed here, such as UNKNOWN or PARAM_ERR, leave err null and
            // fall through to CreateUnknownError.
            switch (((ErrorException)ex).getError()) {
                // Cancel and not-supported have their own error types. The remaining codes wrap a
                // matching DOM error inside CreatePublicKeyCredentialException.
                case CANCEL:             err = new CreateCancelledError(ex.getMessage()); break;
                case NOT_SUPPORTED_ERR:  err = new CreateNotSupportedError(ex.getMessage()); break;
                case TIMEOUT:            err = new CreatePublicKeyCredentialException(new TimeoutError(), ex.getMessage()); break;
                case INVALID_STATE_ERR:  err = new CreatePublicKeyCredentialException(new InvalidStateError(), ex.getMessage()); break;
                case SECURITY_ERR:       err = new CreatePublicKeyCredentialException(new SecurityError(), ex.getMessage()); break;
                case NETWORK_ERR:        err = new CreatePublicKeyCredentialException(new NetworkError(), ex.getMessage()); break;
                case ABORT_ERR:          err = new CreatePublicKeyCredentialException(new AbortError(), ex.getMessage()); break;
                case ENCODING_ERR:       err = new CreatePublicKeyCredentialException(new EncodingError(), ex.getMessage()); break;
                case CONSTRAINT_ERR:     err = new CreatePublicKeyCredentialException(new ConstraintError(), ex.getMessage()); break;
                case DATA_ERR:           err = new CreatePublicKeyCredentialException(new DataError(), ex.getMessage()); break;
                case NOT_ALLOWED_ERR:    err = new CreatePublicKeyCredentialException(new NotAllowedError(), ex.getMessage()); break;
            }
        } else if (ex instanceof WebAuthnException) {
            // The raw code is compared here, not the 256-offset value that makeResponseException
            // records. Byte 48 with the flag is compared as 304.
            int c = ((WebAuthnException) ex).getErrorCode();
            if (c == toErrorCode((byte)43, false)) {
                err = new CreateUnsupportedTypeError(ex.getMessage());
            }
            else if (c == toErrorCode((byte)47, false)) {
                err = new CreatePublicKeyCredentialException(new TimeoutError(), ex.getMessage());
            }
            else if (c == toErrorCode((byte)48, true)) {
                // This case replaces the exception's message with a fixed text.
                err = new CreatePublicKeyCredentialException(new InvalidStateError(), "One of the excluded credentials exists on the local device");
            }
            else if (c == toErrorCode((byte)39, false)) {
                err = new CreateCancelledError(ex.getMessage());
            }
        }

        if (err == null) {
            // toString keeps the exception class name in the message.
            err = new CreateUnknownError(ex.toString());
        }

        Intent intent = new Intent();
        ProviderRequestHelper.setCreateException(intent, err);
        return intent;
    }

    public static Intent createAuthenticateErrorIntent(Exception ex) {
        GetCredentialError err = null;
        if (ex instanceof ErrorException) {
            // Uses the same ErrorCode table as registration, built from the Get error types.
            switch (((ErrorException)ex).getError()) {
                case CANCEL:             err = new GetCancelledError(ex.getMessage()); break;
                case NOT_SUPPORTED_ERR:  err = new GetNotSupportedError(ex.getMessage()); break;
                case TIMEOUT:            err = new GetPublicKeyCredentialException(new TimeoutError(), ex.getMessage()); break;
                case INVALID_STATE_ERR:  err = new GetPublicKeyCredentialException(new InvalidStateError(), ex.getMessage()); break;
                case SECURITY_ERR:       err = new GetPublicKeyCredentialException(new SecurityError(), ex.getMessage()); break;
                case NETWORK_ERR:        err = new GetPublicKeyCredentialException(new NetworkError(), ex.getMessage()); break;
                case ABORT_ERR:          err = new GetPublicKeyCredentialException(new AbortError(), ex.getMessage()); break;
                case ENCODING_ERR:       err = new GetPublicKeyCredentialException(new EncodingError(), ex.getMessage()); break;
                case CONSTRAINT_ERR:     err = new GetPublicKeyCredentialException(new ConstraintError(), ex.getMessage()); break;
                case DATA_ERR:           err = new GetPublicKeyCredentialException(new DataError(), ex.getMessage()); break;
                case NOT_ALLOWED_ERR:    err = new GetPublicKeyCredentialException(new NotAllowedError(), ex.getMessage()); break;
            }
        } else if (ex instanceof WebAuthnException) {
            // Only the two codes 47 and 39 are mapped for sign. Other codes, including 43 and 304,
            // end up as GetUnknownError.
            int c = ((WebAuthnException) ex).getErrorCode();
            if (c == toErrorCode((byte)47, false)) {
                err = new GetPublicKeyCredentialException(new TimeoutError(), ex.getMessage());
            }
            else if (c == toErrorCode((byte)39, false)) {
                err = new GetCancelledError(ex.getMessage());
            }
        }

        if (err == null) {
            err = new GetUnknownError(ex.toString());
        }

        Intent intent = new Intent();
        // The intent carries only the error; no request id is copied here.
        ProviderRequestHelper.setGetException(intent, err);
        return intent;
    }
}
