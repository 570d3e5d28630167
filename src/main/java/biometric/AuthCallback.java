package biometric;

import android.hardware.fingerprint.FingerprintManager;

/**
 * Receives the outcome of one biometric authentication; error codes are those of
 * FingerprintManager (3 timeout, 5 canceled, 7 lockout).
 */
public interface AuthCallback {
    void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result);

    void onAuthenticationFailed();

    void onAuthenticationError(int errMsgId, CharSequence errString);

    void onAuthenticationHelp(int helpMsgId, CharSequence helpString);
}
