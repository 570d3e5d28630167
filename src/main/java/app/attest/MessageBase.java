package app.attest;

/**
 * Holds the message type byte, which subclass parsers read from their first input byte.
 */
public abstract class MessageBase {
    public byte type;
}
