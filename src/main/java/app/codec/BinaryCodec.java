/*
 * Base for codecs that turn byte arrays into byte arrays both ways, failing with CodecException.
 */
package app.codec;

public abstract class BinaryCodec extends CodecBase{

    public BinaryCodec(CodecBase base){ super(base); }
    public BinaryCodec(String name){ super(name); }

    abstract public byte[] encode(byte[] data) throws CodecException;
    abstract public byte[] decode(byte[] data) throws CodecException;
}
