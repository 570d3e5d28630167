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

    List<DataItem> items = CborDecoder.decode(data);
    if(items.size() != 1 || (! (items.get(0) instanceof Map))){ return; }

    Map map = (Map) items.get(0);

    for(DataItem key : map.getKeys()){

      if(!(key instanceof UnsignedInteger)){ continue; }

      int slot = ((UnsignedInteger)key).getValue().intValue();

      if(slot == 1){
        this.kind = ((UnsignedInteger) map.get(key)).getValue().intValue();
      }

      if(slot == 2){
        this.count = ((UnsignedInteger) map.get(key)).getValue().intValue();
      }

      if(slot == 3){
        this.key = CoseKey.fromCbor(map.get(key));
      }

      if(slot == 4){
        this.data = ((ByteString) map.get(key)).getBytes();
      }

      if(slot == 5){
        this.extra = ((ByteString) map.get(key)).getBytes();
      }

      if(slot == 6){
        this.signature = ((ByteString) map.get(key)).getBytes();
      }

      if(slot == 7){
        // Only the TRUE constant counts as true. The Boolean fields stay null when their key is
        // absent, and toBytes then omits them.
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

    // kind and count are always written, as 0 when never set. Keys 3–8 are written only when their
    // field is non-null, mirroring parse.
    UnsignedInteger kindItem = new UnsignedInteger(this.kind);

    map.put(new UnsignedInteger(1L), kindItem);

    UnsignedInteger countItem = new UnsignedInteger(this.count);

    map.put(new UnsignedInteger(2L), countItem);

    if(this.key != null){

      map.put(new UnsignedInteger(3L), this.key.toCbor());
    }

    if(this.data != null){
      ByteString cborBytes = new ByteString(this.data);
      map.put(new UnsignedInteger(4L), cborBytes);
    }

    if(this.extra != null){
      ByteString cborBytes = new ByteString(this.extra);
      map.put(new UnsignedInteger(5L), cborBytes);
    }

    if(this.signature != null){
      ByteString cborBytes = new ByteString(this.signature);
      map.put(new UnsignedInteger(6L), cborBytes);
    }

    if(this.flagOne != null){
      map.put(
        new UnsignedInteger(7L),
        this.flagOne ? SimpleValue.TRUE : SimpleValue.FALSE
      );
    }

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
