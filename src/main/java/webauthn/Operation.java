/*
 * Kinds of operation that the request classes report through getOperation, plus two kinds for
 * initialization failure.
 */
package webauthn;

public enum Operation {
    OPERATION_REG,
    OPERATION_SIGN,
    OPERATION_DEL,
    OPERATION_QUERY,
    OPERATION_TUI_SET,
    OPERATION_PIN_UPDATE,
    OPERATION_OTHER,
    CLIENT_INIT_FAIL,
    HYBRID_INIT_FAIL,
}
