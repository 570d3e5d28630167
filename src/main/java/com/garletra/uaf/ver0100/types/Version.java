package com.garletra.uaf.ver0100.types;

/**
 * UAF protocol version (upv) of a message header or a TrustedFacets entry.
 */
public class Version {
    public int major;
    public int minor;

    public boolean checkVersion(int major, int minor) {
        return this.major == major && this.minor == minor;
    }

    public boolean checkVersion(Version version) {
        return version != null && checkVersion(version.major, version.minor);
    }
}
