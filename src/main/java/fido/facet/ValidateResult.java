/*
 * Holds a vendor check's verdict and message; VendorValidator accepts a caller only when valid is
 * true and puts message into its failure text.
 */
package fido.facet;

/**
 * 校验结果的data类
 */
public class ValidateResult {
    public boolean valid;
    public String message;

    public final String getMessage() {
        return message;
    }

    public final boolean isValid() {
        return valid;
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    public final void setValid(boolean valid) {
        this.valid = valid;
    }
}
