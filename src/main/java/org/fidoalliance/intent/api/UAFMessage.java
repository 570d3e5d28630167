package org.fidoalliance.intent.api;

/**
 * The UAFMessage of the FIDO UAF client API: the UAF protocol message and optional additional data.
 */
public class UAFMessage {
    public String uafProtocolMessage;
    public String additionalData;
}
