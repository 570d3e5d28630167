/*
 * The two token binding states: present and supported.
 */
package webauthn;

public enum TokenBindingStatus {
    present, supported,
}
