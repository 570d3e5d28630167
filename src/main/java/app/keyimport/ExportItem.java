/*
 * Carries the state of one requested export id: the fixed key id, plus either a matched credential
 * or an error code and message set by ExportProcessor's codecs. Once either is set, hasError
 * reports the item as settled, so markFailed and matchKeys skip it.
 */
package app.keyimport;

import app.attest.PasskeyObject;

/**
 * 单个待导出密钥的运行时状态载体。
 */
public final class ExportItem {
    public final String keyId;
    public String errorMessage;
    /**
     * A non-null value marks a successful export; ExportProcessor uses it to choose between the
     * success and failed lists.
     */
    public PasskeyObject<?> keyInfo;
    public Integer errorCode;

    public ExportItem(String keyId) {
        this.keyId = keyId;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public PasskeyObject<?> getKeyInfo() {
        return keyInfo;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    // 已记录错误码或已解析出凭据时返回 true
    public boolean hasError() {
        return errorCode != null || keyInfo != null;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setKeyInfo(PasskeyObject<?> keyInfo) {
        this.keyInfo = keyInfo;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }
}
