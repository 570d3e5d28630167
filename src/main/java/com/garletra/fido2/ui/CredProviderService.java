/*
 * Exposes a bound service through which a caller runs a FIDO2 operation in the credential-provider
 * role and gets the response back. Each execute call obtains a Fido2Client for the request intent
 * tagged RequestSource.PROVIDER and connects the client's completion to the caller's listener. It
 * then registers a view callback that answers each UI request either directly through the supplied
 * messenger or by launching an activity. Safety-key steps are always refused here, while passkey
 * steps go on only for sessions that carry an evaluation id and a PROVIDER status.
 */
package com.garletra.fido2.ui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.cymebex.CredProviderOperation;
import app.cymebex.ResponseListener;
import app.util.Logger2;

import com.garletra.fido2.ui.activity.AbstractMatcherActivity;

import fido.client.api.ClientManager;
import fido.client.api.Fido2Client;
import fido.client.api.RequestSource;

import java.util.Set;

import auth.transport.AuthRequest;
import auth.transport.AuthSession;
import auth.transport.AuthEnrollment;
import auth.transport.AuthSettings;
import auth.transport.BiometricResult;
import auth.transport.CredentialSet;
import auth.transport.InternalMessenger;
import auth.transport.PasskeyResult;
import auth.transport.SafetyKeyResult;
import webauthn2.Transport;

/**
 * 作为credential provider的fido流程服务
 */
public class CredProviderService extends Service {

    private static final String TAG = "CredProviderService";

    @Override
    public IBinder onBind(Intent intent) {
        Logger2.info(TAG, "onBind: " + intent);
        // A new binder is created on every bind and holds no fields, so each execute call sets up
        // its own client and callbacks.
        return new CredProviderBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger2.info(TAG, "onCreate " + this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger2.info(TAG, "onDestroy " + this);
    }

    public class CredProviderBinder extends CredProviderOperation.CredProviderStub {
        /**
         * Forwards a finished response to the caller; any exception thrown by the listener is
         * caught and logged, so it does not propagate into the client reporting completion.
         */
        public static void notifyCompleted(ResponseListener l, Intent responseIntent) {
            Logger2.info(TAG, "onCompleted");
            try {
                l.onResult(responseIntent);
            } catch (Exception e) {
                Logger2.error(TAG, "onCompleted error", e);
            }
        }

        @Override
        public void execute(Intent intent, ResponseListener listener) {
            Logger2.info(TAG, "process start");
            // With a null intent or listener the call returns after a warning, and the caller's
            // listener is never invoked.
            if (intent == null
                    || listener == null) {
                Logger2.warn(TAG, "process error by request or listener is null");
                return;
            }
            Fido2Client client = ClientManager.getInstance().getServiceApiClient(CredProviderService.this, intent, RequestSource.PROVIDER);
            // Every response intent the client produces is handed to this call's own listener,
            // captured in the lambda.
            client.addCompletedListener(responseIntent -> notifyCompleted(listener, responseIntent));
            client.enableInternal(new Fido2Client.ViewCallback() {
                @Override
                public void onBiometricView(@NonNull AuthRequest authRequest, @NonNull InternalMessenger<BiometricResult> sender) {
                    Logger2.info(TAG, "onBiometricView");
                    // The matcher activity receives the messenger, so the biometric result travels
                    // back through it rather than through this service.
                    AbstractMatcherActivity.launch(CredProviderService.this, authRequest, sender, authRequest.getActivityClass());
                }

                @Override
                public void onExternalView(Set<Transport> transports) {
                    Logger2.info(TAG, "onExternalView");
                    // External transports are handled in CredProviderActivity, which is given only
                    // the client id.
                    CredProviderActivity.launch(CredProviderService.this, client.getClientId());
                }

                @Override
                public void onPasskeyCreationView(@NonNull AuthSession authSession, @NonNull InternalMessenger<PasskeyResult> sender) {
                    Logger2.info(TAG, "onPasskeyCreationView");
                    // Creation continues only for a non-empty evaluation id on a PROVIDER-status
                    // session. A null or empty evaluation id yields NOT_ALLOWED, and no UI is shown
                    // here.
                    final boolean inUse = !TextUtils.isEmpty(authSession.getAuthInfo().getEvaluationId())
                            && authSession.getStatus() == RequestSource.PROVIDER;
                    sender.sendResult(inUse ?
                            new PasskeyResult(PasskeyResult.PasskeyOutcome.CONTINUE)
                            : new PasskeyResult(PasskeyResult.PasskeyOutcome.NOT_ALLOWED));
                }

                @Override
                public void onPasskeyRequestView(@NonNull CredentialSet credentialSet, @NonNull InternalMessenger<PasskeyResult> sender) {
                    Logger2.info(TAG, "onPasskeyRequestView");
                    // Same gate as passkey creation: a non-empty evaluation id on a
                    // PROVIDER-status set; otherwise NOT_ALLOWED is returned without UI.
                    final boolean inUse = !TextUtils.isEmpty(credentialSet.getAuthInfo().getEvaluationId())
                            && credentialSet.getStatus() == RequestSource.PROVIDER;
                    if (!inUse) {
                        sender.sendResult(new PasskeyResult(PasskeyResult.PasskeyOutcome.NOT_ALLOWED));
                    } else if (credentialSet.getCredentials() != null && credentialSet.getCredentials().size() == 1) {
                        sender.sendResult(new PasskeyResult(PasskeyResult.PasskeyOutcome.CONTINUE, credentialSet.getCredentials().get(0)));
                    } else {
                        CredProviderActivity.launch(CredProviderService.this, client.getClientId());
                    }
                }

                @Override
                public void onSafetyKeyCreationView(AuthEnrollment enrollment, InternalMessenger<SafetyKeyResult> sender) {
                    Logger2.info(TAG, "onSafetyKeyCreationView");
                    // Safety-key creation and safety-key requests are both answered NOT_ALLOWED at
                    // once, with no UI, in this provider service.
                    sender.sendResult(new SafetyKeyResult(SafetyKeyResult.SafetyKeyOutcome.NOT_ALLOWED));
                }

                @Override
                public void onSafetyKeyRequestView(AuthSettings settings, InternalMessenger<SafetyKeyResult> sender) {
                    Logger2.info(TAG, "onSafetyKeyRequestView");
                    sender.sendResult(new SafetyKeyResult(SafetyKeyResult.SafetyKeyOutcome.NOT_ALLOWED));
                }
            });
            Logger2.info(TAG, "process end");
        }
    }
}
