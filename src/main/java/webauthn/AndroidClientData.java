/*
 * Plain data holder for client data sent by an Android caller: the challenge, origin, type and
 * package name.
 */
package webauthn;

public class AndroidClientData {
    public String challenge;
    public String origin;
    public String type;
    public String androidPackageName;
}
