/*
 * Wraps one fingerprint-typed BiometricProvider, created per instance, and logs each call before
 * passing it straight through. startListening starts an authentication over the given bytes, and
 * stopListening cancels it on the same provider, so both calls must go through the same instance.
 */
package com.xiaomi.fido1.matcher;

import com.dorrotro.android.utils.Logger;

import biometric.AuthCallback;
import biometric.BiometricProvider;

public class M6CallMatch {

    private static final String aTAG = "M6CallMatch";
    private final BiometricProvider mFidoBiometricWrapper;

    public M6CallMatch() {
        mFidoBiometricWrapper = new BiometricProvider(BiometricProvider.BiometricType.FINGERPRINT);
    }

    public int[] getFingerIDList() {
        Logger.d(aTAG, "getFingerIDList called");
        return mFidoBiometricWrapper.getBiometricIds();
    }

    public boolean hasEnrolledFingerprints() {
        Logger.d(aTAG, "hasEnrolledFingerprints called");
        return mFidoBiometricWrapper.hasEnrolledFingerprints();
    }

    public boolean isHardwareDetected() {
        Logger.d(aTAG, "isHardwareDetected called");
        return mFidoBiometricWrapper.isHardwareDetected();
    }

    public void startListening(byte[] data, AuthCallback callback) {
        Logger.d(aTAG, "startListening called");
        // The second argument is passed as null, and outcomes reach the caller only through
        // callback.
        mFidoBiometricWrapper.authenticateWithBytes(data, null, callback);
    }

    public void stopListening() {
        Logger.d(aTAG, "stopListening called");
        mFidoBiometricWrapper.cancelAuthentication();
    }
}
