package com.garletra.uaf.ver0100.types;

public class OperationHeader {

    public enum OperationType {
        Reg, Auth, Dereg, GetDeviceID, UpdateFacetID
    }

    public Version upv;
    public OperationType op;
    public String appID;
    public String serverData;
}
