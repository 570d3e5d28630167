/*
 * Reads a reply whose first byte is a status and whose remaining bytes, when that status is 0,
 * form a CBOR map with integer keys 1 to 3 giving a key-agreement key, a token and a retry count.
 */
package app.attest;

import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.UnsignedInteger;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import webauthn2.CoseKey;

import java.util.List;

public class AuthenticatorResponse extends MessageBase {

  public CoseKey keyAgreement;
  public byte[] pinToken;
  public Integer retries;

  public void parse(byte[] data) throws CborException{

    // Null input leaves every field unset, and a one-byte reply sets only status.
    if(data == null){return;}

    int length = data.length;

    if(length > 0){
      this.status = data[0];
    }

    if(length <= 1) return;

    // only a type byte of 0 is followed by a CBOR map
    if(this.status != 0) return;

    byte[] cbor = new byte[length-1];
    System.arraycopy(data,1,cbor,0,cbor.length);

    List<DataItem> items = CborConverter.decode(cbor);

    // A body that is not exactly one map is ignored once status is set; malformed bytes surface as
    // CborException from decode.
    if(items.size() != 1 || (! (items.get(0) instanceof Map))) return;

    Map map = (Map) items.get(0);

    for(DataItem key : map.getKeys()){

      if(!(key instanceof UnsignedInteger)) continue;

      int slot = ((UnsignedInteger) key).getValue().intValue();

      if(slot == 1){
        this.keyAgreement = CoseKey.fromCbor(
          map.get(key)
        );
      }

      if(slot == 2){
        this.pinToken = ((ByteString) map.get(key)).getBytes();
      }
      if(slot == 3){
        this.retries = ((UnsignedInteger) map.get(key)).getValue().intValue();
      }
    }

  }

}
