/*
 * Listener whose defaults answer both safety key prompts, creation and request, by sending
 * CONTINUE through the messenger at once. Implementers therefore only need to handle the
 * AuthListener results.
 */
package app.auth3;

import app.transport.UiCallback;

import auth.transport.AuthEnrollment;
import auth.transport.AuthSettings;
import auth.transport.InternalMessenger;
import auth.transport.SafetyKeyResult;

public interface ContinueSafetyListener extends AuthListener, UiCallback {
    @Override // app.transport.UiCallback
    default void onSafetyKeyCreationView(AuthEnrollment authEnrollment, InternalMessenger<SafetyKeyResult> internalMessenger) {
        internalMessenger.sendResult(new SafetyKeyResult(SafetyKeyResult.SafetyKeyOutcome.CONTINUE));
    }

    @Override // app.transport.UiCallback
    default void onSafetyKeyRequestView(AuthSettings authSettings, InternalMessenger<SafetyKeyResult> internalMessenger) {
        internalMessenger.sendResult(new SafetyKeyResult(SafetyKeyResult.SafetyKeyOutcome.CONTINUE));
    }
}
