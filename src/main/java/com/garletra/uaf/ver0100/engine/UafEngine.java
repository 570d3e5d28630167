package com.garletra.uaf.ver0100.engine;

import com.garletra.uaf.ver0100.message.AuthenticationRequest;
import com.garletra.uaf.ver0100.message.DeregistrationRequest;
import com.garletra.uaf.ver0100.message.GetDeviceIDRequest;
import com.garletra.uaf.ver0100.message.RegistrationRequest;
import com.garletra.uaf.ver0100.message.UafMessage;
import com.garletra.uaf.ver0100.types.UafError;
import com.garletra.uaf.ver0100.types.UafException;
import com.garletra.uaf.ver0100.types.Version;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * UAF 1.0 protocol engine: a UAF message is a JSON array of operations, one per protocol version.
 * parseRequest takes the 1.0 entry (else the first) and returns it as the class of its header.op;
 * buildResponse writes the response operations back as such an array.
 */
public class UafEngine {

    private final Gson gson = new Gson();

    public UafMessage parseRequest(String message) throws UafException {
        try {
            JsonObject chosen = null;
            for (JsonElement element : JsonParser.parseString(message).getAsJsonArray()) {
                JsonObject op = element.getAsJsonObject();
                Version upv = gson.fromJson(op.getAsJsonObject("header").get("upv"), Version.class);
                if (chosen == null || (upv != null && upv.checkVersion(1, 0))) {
                    chosen = op;
                }
                if (upv != null && upv.checkVersion(1, 0)) {
                    break;
                }
            }
            UafMessage request = gson.fromJson(chosen, UafMessage.class);
            if (request == null || request.header == null || request.header.op == null || request.header.upv == null) {
                throw new UafException(UafError.Error.PROTOCOL_ERROR, "Missing operation header");
            }
            switch (request.header.op) {
                case Reg:
                    request = gson.fromJson(chosen, RegistrationRequest.class);
                    break;
                case Auth:
                    request = gson.fromJson(chosen, AuthenticationRequest.class);
                    break;
                case Dereg:
                    request = gson.fromJson(chosen, DeregistrationRequest.class);
                    break;
                case GetDeviceID:
                    request = gson.fromJson(chosen, GetDeviceIDRequest.class);
                    break;
                default:
                    break;
            }
            request.uafEngine = this;
            return request;
        } catch (RuntimeException e) {
            throw new UafException(UafError.Error.PROTOCOL_ERROR, String.valueOf(e.getMessage()));
        }
    }

    public String buildResponse(UafMessage[] operations) throws UafException {
        try {
            return gson.toJson(operations);
        } catch (RuntimeException e) {
            throw new UafException(UafError.Error.UNKNOWN, String.valueOf(e.getMessage()));
        }
    }
}
