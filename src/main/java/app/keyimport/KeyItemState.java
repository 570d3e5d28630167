/*
 * Pairs one parsed passkey object with an error code and message. validate records ERR_PARAMETER
 * when the object reports itself invalid, without setting a message. Unlike ExportItem, hasError
 * depends only on the error code. A null item makes validate throw.
 */
package app.keyimport;

import app.attest.PasskeyObject;

import fido.passkey.PasskeyStatus;

/**
 * 单个密钥条目的状态：解析后的对象、错误码与错误信息。
 */
public final class KeyItemState {
    public final PasskeyObject<?> item;
    public Integer errorCode;
    public String errorMessage;

    public KeyItemState(PasskeyObject<?> item) {
        this.item = item;
    }

    public boolean validate() {
        if (!item.isValid()) {
            errorCode = PasskeyStatus.ERR_PARAMETER.toInt();
            return false;
        }
        return true;
    }

    public PasskeyObject<?> getItem() {
        return item;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public boolean hasError() {
        return errorCode != null;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }
}
