package com.garletra.uaf.ver0100.message;

import com.garletra.uaf.ver0100.types.Policy;

public class GetDeviceIDRequest extends UafMessage {
    public Policy policy;
}
