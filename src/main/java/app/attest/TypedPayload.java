/*
 * Splits a message into a leading status byte and an attestation object decoded from the bytes
 * after it.
 */
package app.attest;

import co.nstant.in.cbor.CborException;

/**
 * A payload preceded by a one-byte type code.
 */
public class TypedPayload extends MessageBase
{
  public AttestationObject payload;

  public void parse(byte[] cbor)
    throws CborException
  {
    if(cbor == null) return;

    int l = cbor.length;

    if(l > 0) status = cbor[0];

    // A one-byte message sets only status and leaves payload as it was.
    if(l > 1)
    {
      payload = new AttestationObject();
      byte[] bytes = new byte[l - 1];
      System.arraycopy(cbor, 1, bytes, 0, bytes.length);
      payload = AttestationObject.fromCbor(bytes);
    }
  }
}
