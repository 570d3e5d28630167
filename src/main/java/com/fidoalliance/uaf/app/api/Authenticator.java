package com.fidoalliance.uaf.app.api;

import java.util.ArrayList;
import java.util.List;

/**
 * One available authenticator of the DiscoveryData; the fields are copied from the ASM's
 * AuthenticatorInfo.
 */
public class Authenticator {
    public String title;
    public String aaid;
    public String description;
    public List<Version> supportedUAFVersions = new ArrayList<Version>();
    public String assertionScheme;
    public short authenticationAlgorithm;
    public List<Short> attestationTypes;
    public long userVerification;
    public short keyProtection;
    public short matcherProtection;
    public long attachmentHint;
    public boolean isSecondFactorOnly;
    public short tcDisplay;
    public String tcDisplayContentType;
    public List<DisplayPNGCharacteristicsDescriptor> tcDisplayPNGCharacteristics;
    public String icon;
    public List<String> supportedExtensionIDs;

    public static class DisplayPNGCharacteristicsDescriptor {
        public long width;
        public long height;
        public short bitDepth;
        public short colorType;
        public short compression;
        public short filter;
        public short interlace;
        public List<rgbPalletteEntry> plte;
    }

    public static class rgbPalletteEntry {
        public short r;
        public short g;
        public short b;
    }
}
