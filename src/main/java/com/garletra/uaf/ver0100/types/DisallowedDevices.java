package com.garletra.uaf.ver0100.types;

/**
 * An entry of the ClientTrust list; no field of it is read.
 */
public class DisallowedDevices {
}
