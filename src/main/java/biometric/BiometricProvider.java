package biometric;

import android.os.CancellationSignal;

import app.context.AppContextHolder;
import app.util.Logger2;

/**
 * Biometric authentication of one type for code that holds no context; it uses the application
 * context of AppContextHolder.
 */
public class BiometricProvider {
    private static final String TAG = "BiometricProvider";

    public enum BiometricType {
        FINGERPRINT
    }

    private final BiometricFingerprintImpl mImpl;

    public BiometricProvider(BiometricType type) {
        mImpl = new BiometricFingerprintImpl(AppContextHolder.getContext());
    }

    public int[] getBiometricIds() {
        return mImpl.getBiometricIds();
    }

    public boolean hasEnrolledFingerprints() {
        return mImpl.hasEnrolledFingerprints();
    }

    public boolean hasEnrolledBiometric() {
        return mImpl.hasEnrolledFingerprints();
    }

    public boolean isHardwareDetected() {
        return mImpl.isHardwareDetected();
    }

    /**
     * The platform prompt takes no challenge; it is only logged here.
     */
    public void authenticate(long challenge, CancellationSignal cancel, AuthCallback callback) {
        Logger2.d(TAG, "authenticate, challenge " + Long.toHexString(challenge));
        mImpl.authenticate(cancel, callback);
    }

    public void authenticateWithBytes(byte[] challenge, CancellationSignal cancel, AuthCallback callback) {
        Logger2.d(TAG, "authenticateWithBytes, challenge of " + (challenge == null ? 0 : challenge.length) + " bytes");
        mImpl.authenticate(cancel, callback);
    }

    public void cancelAuthentication() {
        mImpl.cancel();
    }
}
