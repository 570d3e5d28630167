package app.attest;

/**
 * Holds the status byte, which subclass parsers read from their first input byte.
 */
public abstract class MessageBase {
    public byte status;
}
