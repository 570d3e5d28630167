/*
 * Uses a named system property, accessed through reflection, as a reset-on-next-launch flag. A
 * command tries to set the property to "1" and, when that takes effect, throws NOT_SUPPORTED_ERR
 * so that the reset waits for the next launch. On launch a value of "1" is consumed by writing
 * "0", and the reset runs only if the credential store is also empty.
 */
package app.reset;

import android.annotation.SuppressLint;

import webauthn.ErrorCode;

import fido.client.api.ErrorException;

import app.util.Logger2;

/**
 * 通过 SystemProperties 中的 0/1 开关表达「是否在下次启动重置」。
 */
public final class SysPropReset extends ResetStrategy {

    public final String propName;

    public SysPropReset(String propName) {
        this.propName = propName;
    }

    @Override
    public void onLaunch() {
        Logger2.info("SysPropReset", "onApplicationLaunch");
        // Because of the && order, the flag is cleared before the store check, so a non-empty
        // store drops the pending reset.
        if (checkResetProperty() && isCredentialStoreEmpty()) {
            executeReset();
        }
    }

    @Override
    public void onReceiveCommand() throws ErrorException {
        Logger2.info("SysPropReset", "onReceiveCommand");
        // The reset runs at once only when the property could not be set and read back as "1", for
        // example after an exception.
        if (switchResetProperty()) {
            throw new ErrorException(ErrorCode.NOT_SUPPORTED_ERR, "reset prop");
        }
        executeReset();
    }

    @SuppressLint("PrivateApi")
    public final boolean checkResetProperty() {
        boolean result = false;
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            String value = (String) clazz.getMethod("get", String.class, String.class)
                    .invoke(null, propName, null);
            // Only the exact string "1" counts; any other value or a missing property leaves the
            // flag as it is and returns false.
            boolean isSet = "1".equals(value);
            if (isSet) {
                clazz.getMethod("set", String.class, String.class).invoke(null, propName, "0");
            }
            result = isSet;
        } catch (Exception e) {
            Logger2.logException("SysPropReset", "checkResetProperty Exception", e);
        }
        Logger2.info("SysPropReset", "checkResetProperty result:" + result);
        return result;
    }

    @SuppressLint("PrivateApi")
    public final boolean switchResetProperty() {
        boolean result = false;
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            clazz.getMethod("set", String.class, String.class)
                    .invoke(null, propName, "1");
            String value = (String) clazz.getMethod("get", String.class, String.class)
                    .invoke(null, propName, null);
            result = "1".equals(value);
        } catch (Exception e) {
            Logger2.logException("SysPropReset", "switchResetProperty Exception", e);
        }
        Logger2.info("SysPropReset", "switchResetProperty result:" + result);
        return result;
    }
}
