package com.garletra.uaf.ver0100.message;

import com.garletra.uaf.ver0100.engine.UafEngine;
import com.garletra.uaf.ver0100.types.OperationHeader;

/**
 * One operation of a UAF protocol message. uafEngine is the engine that parsed it (null when no
 * engine took the message); it is not serialized.
 */
public class UafMessage {
    public OperationHeader header;
    public transient UafEngine uafEngine;

    public OperationHeader.OperationType getOperationType() {
        return header.op;
    }
}
