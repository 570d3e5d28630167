package biometric;

import android.content.Context;
import android.hardware.fingerprint.Fingerprint;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import java.util.List;

import app.util.Logger2;

/**
 * Fingerprint authentication over the platform FingerprintManager.
 */
public class BiometricFingerprintImpl {
    private static final String TAG = "BiometricFingerprintImpl";

    /** An AuthCallback that ignores every event; override the ones needed. */
    public static class CallbackAdapter implements AuthCallback {
        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        }

        @Override
        public void onAuthenticationFailed() {
        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        }
    }

    private final FingerprintManager mManager;
    private CancellationSignal mCancel;

    public BiometricFingerprintImpl(Context context) {
        mManager = context.getSystemService(FingerprintManager.class);
    }

    public int[] getBiometricIds() {
        List<Fingerprint> enrolled = mManager.getEnrolledFingerprints();
        int[] ids = new int[enrolled.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = enrolled.get(i).getBiometricId();
        }
        return ids;
    }

    public boolean hasEnrolledFingerprints() {
        return mManager.hasEnrolledFingerprints();
    }

    public boolean isHardwareDetected() {
        return mManager.isHardwareDetected();
    }

    /**
     * Starts listening; a new call replaces the one before. A success result that does not name
     * the matched finger is handed on with the first enrolled finger, so callers always get one.
     */
    public void authenticate(CancellationSignal cancel, final AuthCallback callback) {
        mCancel = cancel != null ? cancel : new CancellationSignal();
        mManager.authenticate(null, mCancel, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                List<Fingerprint> enrolled = mManager.getEnrolledFingerprints();
                if (result.getFingerprint() == null && !enrolled.isEmpty()) {
                    Logger2.d(TAG, "matched finger not named, reporting the first enrolled one");
                    result = new FingerprintManager.AuthenticationResult(result.getCryptoObject(),
                            enrolled.get(0), result.getUserId(), result.isStrongBiometric());
                }
                callback.onAuthenticationSucceeded(result);
            }

            @Override
            public void onAuthenticationFailed() {
                callback.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                callback.onAuthenticationError(errMsgId, errString);
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                callback.onAuthenticationHelp(helpMsgId, helpString);
            }
        }, null);
    }

    public void cancel() {
        if (mCancel != null) {
            mCancel.cancel();
        }
    }
}
