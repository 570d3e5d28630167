/*
 * Strategy named "local" that runs a request on the client's local transport. It maps the request
 * class to a type code, and it registers this object as the transport's view callback. It then
 * prepares and executes synchronously and passes the reply bytes to the callback. Any exception
 * becomes a one-byte error code.
 */
package app.auth3;

import app.attest.ClientInfoMessage;
import app.attest.CborConverter;
import app.attest.Credential;

import android.content.Context;

import app.qr.QrExecutor;

import app.util.Logger2;

import auth.transport.LocalTransport;

import fido2.WebAuthnException;

import co.nstant.in.cbor.CborException;

public abstract class LocalAuthStrategy extends AuthStrategy implements ContinueSafetyListener {
    public LocalAuthStrategy(Context context) {
        super(context);
    }

    @Override // app.auth3.AuthStrategy
    public String getStrategyName() {
        return "local";
    }

    @Override // app.auth3.AuthStrategy
    public void process(QrExecutor channelClosedException, CborConverter cborConverter, AuthStrategy.ProcessCallback processCallback) {
        byte requestType;
        Logger2.info("LocalStrategy", "process");
        try {
            // Credential requests map to type 1 and ClientInfoMessage requests to type 2; any
            // other request fails at once with code 1.
            if (cborConverter instanceof Credential) {
                requestType = 1;
            } else if (cborConverter instanceof ClientInfoMessage) {
                requestType = 2;
            } else {
                Logger2.error("LocalStrategy", "process request unknown");
                processCallback.onError((byte) 1);
                return;
            }
            LocalTransport localClient = channelClosedException.getClient().getLocalClient();
            localClient.initRequestHybrid(cborConverter);
            // Credential requests always go ahead. ClientInfoMessage requests need local auth to
            // be available; without it, the callback receives code 46 and nothing is executed.
            if (!(cborConverter instanceof ClientInfoMessage) || localClient.hasLocalAuth()) {
                // Registers this object, whose inherited defaults reply CONTINUE to safety key
                // prompts, before preparing and executing.
                localClient.attachView(this);
                localClient.prepare();
                byte[] exec = localClient.exec(requestType, cborConverter);
                processCallback.onSuccess(exec);
                Logger2.info("LocalStrategy", "process end");
                return;
            }
            processCallback.onError((byte) 46);
        } catch (Exception e) {
            Logger2.logException("LocalStrategy", "process Exception", e);
            // Same mapping as getAkInfo: the WebAuthnException's code, 18 for CBOR errors, or 127
            // for anything else.
            processCallback.onError(e instanceof WebAuthnException ? (byte) ((WebAuthnException) e).getErrorCode() : e instanceof CborException ? (byte) 18 : (byte) 127);
        }
    }
}
