package com.garletra.uaf.ver0100.types;

import java.util.List;

public class TrustedFacets {
    public Version version;
    public List<String> ids;
}
