/*
 * Converts a request with integer keys 1 to 8 between its public fields and a CBOR map: parse
 * fills fields from one encoded map, and toBytes rebuilds a map from the fields that are set. Keys
 * 1 and 2 hold integers, 3 a COSE key, 4 to 6 byte strings, and 7 and 8 booleans. A caller may
 * also set fields directly before calling toBytes.
 */
package app.attest;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.SimpleValue;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.UnsignedInteger;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import webauthn2.CoseKey;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class AuthenticatorInfo3 extends CborConverter {

  public int pinProtocol;
  public int subCommand;
  public CoseKey keyAgreement;
  public byte[] pinAuth;
  public byte[] newPinEnc;
  public byte[] pinHashEnc;
  public Boolean flagOne;
  public Boolean flagTwo;

  public AuthenticatorInfo3(){}

  @Override
  public void parse(byte[] data) throws CborException {

    List<DataItem> items = CborDecoder.decode(data);
    // Input that does not decode to exactly one top-level map is ignored without error, and every
    // field keeps its previous value.
    if(items.size() != 1 || (! (items.get(0) instanceof Map))){ return; }

    Map map = (Map) items.get(0);

    for(DataItem key : map.getKeys()){

      // Text and negative keys are skipped, but a known key whose value has the wrong type throws
      // ClassCastException from the casts below.
      if(!(key instanceof UnsignedInteger)){ continue; }

      int slot = ((UnsignedInteger)key).getValue().intValue();

      if(slot == 1){
        this.pinProtocol = ((UnsignedInteger) map.get(key)).getValue().intValue();
      }

      if(slot == 2){
        this.subCommand = ((UnsignedInteger) map.get(key)).getValue().intValue();
      }

      if(slot == 3){
        this.keyAgreement = CoseKey.fromCbor(map.get(key));
      }

      if(slot == 4){
        this.pinAuth = ((ByteString) map.get(key)).getBytes();
      }

      if(slot == 5){
        this.newPinEnc = ((ByteString) map.get(key)).getBytes();
      }

      if(slot == 6){
        this.pinHashEnc = ((ByteString) map.get(key)).getBytes();
      }

      if(slot == 7){
        // The comparison is by reference against SimpleValue.TRUE, so any other simple value gives
        // false, and a value that is not a SimpleValue throws on the cast.
        this.flagOne = (SimpleValue)map.get(key) == SimpleValue.TRUE;
      }

      if(slot == 8){
        this.flagTwo = (SimpleValue)map.get(key) == SimpleValue.TRUE;
      }

    }

  }

  @Override
  public byte[] toBytes() throws CborException{

    ByteArrayOutputStream out = new ByteArrayOutputStream();

    Map map = new Map();

    // pinProtocol and subCommand are always written, as 0 when never set. Keys 3–8 are written
    // only when their field is non-null, mirroring parse.
    UnsignedInteger pinProtocolItem = new UnsignedInteger(this.pinProtocol);

    map.put(new UnsignedInteger(1L), pinProtocolItem);

    UnsignedInteger subCommandItem = new UnsignedInteger(this.subCommand);

    map.put(new UnsignedInteger(2L), subCommandItem);

    // Because keys 3 to 8 depend on non-null fields, a freshly constructed instance encodes as the
    // two-entry map {1: 0, 2: 0}.
    if(this.keyAgreement != null){

      map.put(new UnsignedInteger(3L), this.keyAgreement.toCbor());
    }

    if(this.pinAuth != null){
      ByteString cborBytes = new ByteString(this.pinAuth);
      map.put(new UnsignedInteger(4L), cborBytes);
    }

    if(this.newPinEnc != null){
      ByteString cborBytes = new ByteString(this.newPinEnc);
      map.put(new UnsignedInteger(5L), cborBytes);
    }

    if(this.pinHashEnc != null){
      ByteString cborBytes = new ByteString(this.pinHashEnc);
      map.put(new UnsignedInteger(6L), cborBytes);
    }

    if(this.flagOne != null){
      map.put(
        new UnsignedInteger(7L),
        this.flagOne ? SimpleValue.TRUE : SimpleValue.FALSE
      );
    }

    // A boolean field is written whenever it is non-null, so an explicit false still produces key
    // 7 or 8 with the CBOR false value.
    if(this.flagTwo != null){
      map.put(
        new UnsignedInteger(8L),
        this.flagTwo ? SimpleValue.TRUE : SimpleValue.FALSE
      );
    }

    new CborEncoder(out).encode(map);

    return out.toByteArray();
  }

}
