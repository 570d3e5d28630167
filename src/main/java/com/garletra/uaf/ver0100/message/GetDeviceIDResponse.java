package com.garletra.uaf.ver0100.message;

import com.garletra.uaf.ver0100.types.OperationHeader;

public class GetDeviceIDResponse extends UafMessage {
    public String DeviceID;

    public GetDeviceIDResponse(String appID) {
        header = new OperationHeader();
        header.op = OperationHeader.OperationType.GetDeviceID;
        header.appID = appID;
    }
}
