package com.garletra.uaf.ver0100.types;

public class UafException extends Exception {

    private final UafError.Error error;

    public UafException(UafError.Error error) {
        this(error, error.name());
    }

    public UafException(UafError.Error error, String message) {
        super(message);
        this.error = error;
    }

    public UafError.Error error() {
        return error;
    }
}
