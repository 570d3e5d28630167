/*
 * Encodes the fixed four bytes 03 00 00 00. parse ignores its input.
 */
package app.attest;

public class ResetMessage  extends CborConverter {

  @Override
  public void parse(byte[] decode) {

  }

  @Override
  public byte[] toBytes() {
    return new byte[] {(byte) 0x03,0x00,0x00,0x00};
  }

}
