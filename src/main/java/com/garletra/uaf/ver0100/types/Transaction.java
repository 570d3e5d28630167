package com.garletra.uaf.ver0100.types;

import com.dorrotro.android.fido.asm.sdk.api.DisplayPNGCharacteristicsDescriptor;

public class Transaction {
    public String contentType;
    public String content;
    public DisplayPNGCharacteristicsDescriptor tcDisplayPNGCharacteristics;
}
