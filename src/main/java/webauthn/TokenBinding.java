/*
 * Plain holder for token binding state: a status value and an ID.
 */
package webauthn;

public class TokenBinding {
    public TokenBindingStatus status;
    public String id;
}
