package app.attest;

import cbor.CborDecoder;
import cbor.CborEncoder;
import cbor.CborException;
import cbordata.CborBoolean;
import cbordata.CborByteString;
import cbordata.CborInteger;
import cbordata.CborItem;
import cbordata.CborMap;
import webauthn2.CoseKey;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class AuthenticatorInfo3 extends CborConverter {

  public int kind;
  public int count;
  public CoseKey key;
  public byte[] data;
  public byte[] extra;
  public byte[] signature;
  public Boolean flagOne;
  public Boolean flagTwo;

  public AuthenticatorInfo3(){}

  @Override
  public void parse(byte[] data) throws CborException {

    List<CborItem> items = CborDecoder.decode(data);
    if(items.size() != 1 || (! (items.get(0) instanceof CborMap))){ return; }

    CborMap map = (CborMap) items.get(0);

    for(CborItem key : map.getKeys()){

      if(!(key instanceof CborInteger)){ continue; }

      int slot = ((CborInteger)key).getValue().intValue();

      if(slot == 1){
        this.kind = ((CborInteger) map.get(key)).getValue().intValue();
      }

      if(slot == 2){
        this.count = ((CborInteger) map.get(key)).getValue().intValue();
      }

      if(slot == 3){
        this.key = CoseKey.fromCbor(map.get(key));
      }

      if(slot == 4){
        this.data = ((CborByteString) map.get(key)).getBytes();
      }

      if(slot == 5){
        this.extra = ((CborByteString) map.get(key)).getBytes();
      }

      if(slot == 6){
        this.signature = ((CborByteString) map.get(key)).getBytes();
      }

      if(slot == 7){
        // Only the TRUE constant counts as true. The Boolean fields stay null when their key is
        // absent, and toBytes then omits them.
        this.flagOne = (CborBoolean)map.get(key) == CborBoolean.TRUE;
      }

      if(slot == 8){
        this.flagTwo = (CborBoolean)map.get(key) == CborBoolean.TRUE;
      }

    }

  }

  @Override
  public byte[] toBytes() throws CborException{

    ByteArrayOutputStream out = new ByteArrayOutputStream();

    CborMap map = new CborMap();

    // kind and count are always written, as 0 when never set. Keys 3–8 are written only when their
    // field is non-null, mirroring parse.
    CborInteger kindItem = new CborInteger(this.kind);

    map.put(new CborInteger(1L), kindItem);

    CborInteger countItem = new CborInteger(this.count);

    map.put(new CborInteger(2L), countItem);

    if(this.key != null){

      map.put(new CborInteger(3L), this.key.toCbor());
    }

    if(this.data != null){
      CborByteString cborBytes = new CborByteString(this.data);
      map.put(new CborInteger(4L), cborBytes);
    }

    if(this.extra != null){
      CborByteString cborBytes = new CborByteString(this.extra);
      map.put(new CborInteger(5L), cborBytes);
    }

    if(this.signature != null){
      CborByteString cborBytes = new CborByteString(this.signature);
      map.put(new CborInteger(6L), cborBytes);
    }

    if(this.flagOne != null){
      map.put(
        new CborInteger(7L),
        this.flagOne ? CborBoolean.TRUE : CborBoolean.FALSE
      );
    }

    if(this.flagTwo != null){
      map.put(
        new CborInteger(8L),
        this.flagTwo ? CborBoolean.TRUE : CborBoolean.FALSE
      );
    }

    new CborEncoder(out).encode(map);

    return out.toByteArray();
  }

}
