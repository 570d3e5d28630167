/*
 * Callbacks the UI implements for each authentication screen. Each view method gets the request
 * data plus an InternalMessenger typed to that screen's result kind.
 */
package app.transport;

import auth.transport.AuthEnrollment;
import auth.transport.AuthRequest;
import auth.transport.AuthSession;
import auth.transport.AuthSettings;
import auth.transport.BiometricResult;
import auth.transport.CredentialSet;
import auth.transport.InternalMessenger;
import auth.transport.PasskeyResult;
import auth.transport.SafetyKeyResult;

public interface UiCallback {
    void onSafetyKeyCreationView(AuthEnrollment info, InternalMessenger<SafetyKeyResult> messenger);
    void onSafetyKeyRequestView(AuthSettings info, InternalMessenger<SafetyKeyResult> messenger);
    void onPasskeyCreationView(AuthSession session, InternalMessenger<PasskeyResult> messenger);
    void onPasskeyRequestView(CredentialSet credentials, InternalMessenger<PasskeyResult> messenger);

    /**
     * The default is empty, so implementers override it only when they need to react to the
     * finished operation type.
     */
    default void onPasskeyFinish(OperationType type) {}

    void onBiometricView(AuthRequest request, InternalMessenger<BiometricResult> messenger);
}
