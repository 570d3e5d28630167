/*
 * Runs FIDO2 operations for public API callers through a bound service and returns each response
 * to the caller's listener. The binder's execute obtains a Fido2Client for the intent tagged
 * RequestSource.PUBLIC and links the client's completion to the listener. It then registers view
 * handlers that either answer through the given messenger or open Fido2ApiActivity for the client
 * id. Unlike the provider service, safety-key steps are allowed here: requests continue at once,
 * and creations either continue or fall back to the activity.
 */
package com.garletra.fido2.ui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.cymebex.FidoOperation;
import app.cymebex.ResponseListener;
import app.util.Logger2;

import com.garletra.fido2.ui.activity.AbstractMatcherActivity;

import fido.client.api.ClientManager;
import fido.client.api.Fido2Client;
import fido.client.api.RequestSource;

import java.util.Set;

import auth.transport.AuthEnrollment;
import auth.transport.AuthRequest;
import auth.transport.AuthSession;
import auth.transport.AuthSettings;
import auth.transport.BiometricResult;
import auth.transport.CredentialSet;
import auth.transport.InternalMessenger;
import auth.transport.PasskeyResult;
import auth.transport.SafetyKeyResult;
import webauthn2.Transport;

public class Fido2ApiService extends Service {
    private static final String TAG = "Fido2ApiService";


    @Override
    public IBinder onBind(Intent intent) {
        Logger2.info(TAG, "onBind: " + intent);
        // Each bind yields a new binder; all per-request state is created inside execute.
        return new Fido2ApiBinder();
    }

    @Override
    public void onCreate() {
        Logger2.info(TAG, "onCreate " + this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger2.info(TAG, "onDestroy " + this);
    }

    public class Fido2ApiBinder extends FidoOperation.FidoOperationStub {
        /**
         * Exceptions from the listener are caught and logged, so they stay out of the client's
         * completion path.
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
        public synchronized void execute(Intent intent, ResponseListener listener) {
            Logger2.info(TAG, "process start");
            // A null intent or listener ends the call with only a warning; the listener gets no
            // response.
            if (intent == null
                    || listener == null) {
                Logger2.warn(TAG, "process error by request or listener is null");
                return;
            }
            Fido2Client client = ClientManager.getInstance().getServiceApiClient(Fido2ApiService.this, intent, RequestSource.PUBLIC);
            client.addCompletedListener(responseIntent -> notifyCompleted(listener, responseIntent));
            client.enableInternal(new Fido2Client.ViewCallback() {
                @Override
                public void onBiometricView(@NonNull AuthRequest authRequest, @NonNull InternalMessenger<BiometricResult> sender) {
                    Logger2.info(TAG, "onBiometricView");
                    // The biometric result returns through the messenger handed to the matcher
                    // activity.
                    AbstractMatcherActivity.launch(Fido2ApiService.this, authRequest, sender, authRequest.getActivityClass());
                }

                @Override
                public void onExternalView(Set<Transport> transports) {
                    Logger2.info(TAG, "onExternalView");
                    // External transports are shown in Fido2ApiActivity, which receives only the
                    // client id.
                    Fido2ApiActivity.launch(Fido2ApiService.this, client.getClientId());
                }

                @Override
                public void onPasskeyCreationView(@NonNull AuthSession authSession, @NonNull InternalMessenger<PasskeyResult> sender) {
                    Logger2.info(TAG, "onPasskeyCreationView");
                    // Creation continues only when the evaluation id is non-empty and the status is
                    // PROVIDER. Anything else, including a null evaluation id, yields NOT_ALLOWED.
                    final boolean inUse = !TextUtils.isEmpty(authSession.getAuthInfo().getEvaluationId())
                            && authSession.getStatus() == RequestSource.PROVIDER;
                    sender.sendResult(inUse ?
                     new PasskeyResult(PasskeyResult.PasskeyOutcome.CONTINUE)
                            : new PasskeyResult(PasskeyResult.PasskeyOutcome.NOT_ALLOWED));
                }

                @Override
                public void onPasskeyRequestView(@NonNull CredentialSet credentialSet, @NonNull InternalMessenger<PasskeyResult> sender) {
                    Logger2.info(TAG, "onPasskeyRequestView");
                    // Requires a non-empty evaluation id and PROVIDER status; otherwise
                    // NOT_ALLOWED is sent with no UI.
                    final boolean inUse = !TextUtils.isEmpty(credentialSet.getAuthInfo().getEvaluationId())
                            && credentialSet.getStatus() == RequestSource.PROVIDER;
                    if (!inUse) {
                        sender.sendResult(new PasskeyResult(PasskeyResult.PasskeyOutcome.NOT_ALLOWED));
                    } else if (credentialSet.getCredentials() != null && credentialSet.getCredentials().size() == 1) {
                        sender.sendResult(new PasskeyResult(PasskeyResult.PasskeyOutcome.CONTINUE, credentialSet.getCredentials().get(0)));
                    } else {
                        Fido2ApiActivity.launch(Fido2ApiService.this, client.getClientId());
                    }
                }

                @Override
                public void onSafetyKeyCreationView(AuthEnrollment enrollment, InternalMessenger<SafetyKeyResult> sender) {
                    Logger2.info(TAG, "onSafetyKeyCreationView");
                    // When the enrollment's abilities are empty or internal, creation continues
                    // without UI; any other enrollment goes to Fido2ApiActivity.
                    if (enrollment.isAbilitiesEmptyOrInternal()) {
                        sender.sendResult(new SafetyKeyResult(SafetyKeyResult.SafetyKeyOutcome.CONTINUE));
                    } else {
                        Fido2ApiActivity.launch(Fido2ApiService.this, client.getClientId());
                    }
                }

                @Override
                public void onSafetyKeyRequestView(AuthSettings settings, InternalMessenger<SafetyKeyResult> sender) {
                    Logger2.info(TAG, "onSafetyKeyRequestView");
                    // Safety-key requests always continue at once, with no UI from this service.
                    sender.sendResult(new SafetyKeyResult(SafetyKeyResult.SafetyKeyOutcome.CONTINUE));
                }
            });
            Logger2.info(TAG, "process end");
        }
    }

}
