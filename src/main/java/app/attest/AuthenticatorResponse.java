package app.attest;

import cbor.CborDecoder;
import cbor.CborException;
import cbordata.CborByteString;
import cbordata.CborInteger;
import cbordata.CborItem;
import cbordata.CborMap;
import webauthn2.CoseKey;

import java.util.List;

public class AuthenticatorResponse extends MessageBase {

  public CoseKey key;
  public byte[] payload;
  public Integer count;

  public void parse(byte[] data) throws CborException{

    if(data == null){return;}

    int length = data.length;

    if(length > 0){
      // The first byte is the status type. The remaining bytes are parsed as CBOR only when there
      // is more than that one byte.
      this.status = data[0];
    }

    if(length <= 1) return;

    // only a type byte of 0 is followed by a CBOR map
    if(this.status != 0) return;

    byte[] cbor = new byte[length-1];
    System.arraycopy(data,1,cbor,0,cbor.length);

    List<CborItem> items = CborDecoder.decode(cbor);

    // Anything other than a single decoded map leaves key, payload and count unset. count stays
    // null when key 3 is absent.
    if(items.size() != 1 || (! (items.get(0) instanceof CborMap))) return;

    CborMap map = (CborMap) items.get(0);

    for(CborItem key : map.getKeys()){

      if(!(key instanceof CborInteger)) continue;

      int slot = ((CborInteger) key).getValue().intValue();

      if(slot == 1){
        this.key = CoseKey.fromCbor(
          map.get(key)
        );
      }

      if(slot == 2){
        this.payload = ((CborByteString) map.get(key)).getBytes();
      }
      if(slot == 3){
        this.count = ((CborInteger) map.get(key)).getValue().intValue();
      }
    }

  }

}
