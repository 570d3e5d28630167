/*
 * Operation kinds that UiCallback.onPasskeyFinish receives.
 */
package app.transport;

public enum OperationType {
    REG,
    SIGN,
    UPDATE,
    SET_LOGO
}
