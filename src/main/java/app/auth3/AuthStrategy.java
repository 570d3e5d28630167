/*
 * Base for authentication strategies that handle a decoded CBOR request arriving through a
 * QrExecutor. They report either a byte response or a one-byte error code through ProcessCallback.
 * Subclasses supply the name and the processing. The base holds the application context, matches
 * strategies by name and builds the authenticator info reply, tagged for hybrid use.
 */
package app.auth3;

import app.attest.AttestationMessage;
import app.attest.AuthenticatorInfo2;
import app.attest.PinUvAuthResponse;
import app.attest.CborConverter;

import android.content.Context;
import android.text.TextUtils;

import app.qr.QrExecutor;

import app.support.GlobalCacheManager;

import app.util.Logger2;

import fido2.WebAuthnException;

import tee.communicator.AuthenticatorType;

import co.nstant.in.cbor.CborException;

import java.util.ArrayList;

public abstract class AuthStrategy implements AuthListener {
    public final Context appContext;

    public interface ProcessCallback {
        void onError(byte errorCode);

        void onSuccess(byte[] response);
    }

    public abstract String getStrategyName();

    public abstract void process(QrExecutor channelClosedException, CborConverter cborConverter, ProcessCallback processCallback);

    public AuthStrategy(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Mutates and returns the same object. It appends the hybrid marker to the extension list,
     * creating the list first when it is null; calling it twice adds the marker twice.
     */
    public AuthenticatorInfo2 addHybridTag(AuthenticatorInfo2 authenticatorInfo2) {
        if (authenticatorInfo2.extensions == null) {
            authenticatorInfo2.extensions = new ArrayList<>();
        }
        authenticatorInfo2.extensions.add("hybridAkAssign");
        return authenticatorInfo2;
    }

    /**
     * A null or empty name matches every strategy, so an unnamed request is accepted by any of
     * them.
     */
    public boolean matchesName(String name) {
        return TextUtils.isEmpty(name) || TextUtils.equals(name, getStrategyName());
    }

    public String toString() {
        return super.toString() + "," + getStrategyName();
    }

    /**
     * Reads the cached passkey authenticator info, parses it, adds the hybrid marker and wraps the
     * result in a CBOR reply. On any failure it returns a single byte instead: the
     * WebAuthnException's code, 18 for CBOR errors, or 127 otherwise.
     */
    public final byte[] getAkInfo() {
        Logger2.info("AuthenticatorStrategy", "getAkInfo");
        try {
            byte[] authenticatorInfo = GlobalCacheManager.getInstance().getAuthenticatorInfo(AuthenticatorType.PASSKEY.getCode());
            AttestationMessage attestationMessage = new AttestationMessage();
            attestationMessage.parse(authenticatorInfo);
            if (attestationMessage.status == 0) {
                AuthenticatorInfo2 attestation = attestationMessage.attestation;
                if (attestation != null) {
                    attestationMessage.attestation = addHybridTag(attestation);
                    PinUvAuthResponse pinUvAuthResponse = new PinUvAuthResponse();
                    pinUvAuthResponse.payload = attestationMessage.toBytes();
                    return pinUvAuthResponse.toCbor();
                }
            }
            Logger2.error("AuthenticatorStrategy", "getAkInfo error");
            // A nonzero status or a missing attestation reaches the catch below and comes back as
            // code 127.
            throw new WebAuthnException((byte) 127);
        } catch (Exception e) {
            Logger2.logException("AuthenticatorStrategy", "processTransport Exception", e);
            if (e instanceof WebAuthnException) {
                return new byte[]{(byte) ((WebAuthnException) e).getErrorCode()};
            }
            if (e instanceof CborException) {
                return new byte[]{18};
            }
            return new byte[]{127};
        }
    }
}
