/*
 * Where a credential request came from; ClientManager sets HYBRID for QR requests.
 */
package fido.client.api;

public enum RequestSource {
    PROVIDER,

    PUBLIC,

    PRIVILEGED,

    HYBRID
}
