package com.fidoalliance.uaf.app.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The DiscoveryData of the FIDO UAF client API, returned as JSON for the DISCOVER intent.
 */
public class DiscoveryData {
    public List<Version> supportedUAFVersions = new ArrayList<Version>();
    public String clientVendor;
    public Version clientVersion;
    public List<Authenticator> availableAuthenticators = new ArrayList<Authenticator>();
}
