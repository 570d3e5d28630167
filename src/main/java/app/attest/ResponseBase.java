/*
 * Holds a short status that starts at 0x6a80 and that subclass parsers overwrite.
 */
package app.attest;

public class ResponseBase {
    public short status = (short) 0x6a80;
}
