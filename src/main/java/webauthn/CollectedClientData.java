/*
 * Plain data holder for collected client data: the challenge, origin, type and an optional token
 * binding.
 */
package webauthn;

public class CollectedClientData {
    public String challenge;
    public String origin;
    public String type;
    public TokenBinding tokenBinding;
}
