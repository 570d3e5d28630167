package app.attest;

import cbor.CborException;
import cbordata.CborArray;
import cbordata.CborBoolean;
import cbordata.CborByteString;
import cbordata.CborInteger;
import cbordata.CborItem;
import cbordata.CborMap;
import cbordata.CborTextString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CborConverter {

  public abstract void parse(byte[] data) throws CborException;

  public abstract byte[] toBytes() throws CborException;


  public Map<String, Object> toMap(CborMap data){

    if(data == null) return null;

    Map<String, Object> result = new HashMap<>();

    for(CborItem key : data.getKeys()){

      // Only text keys are kept. Values that toJava cannot convert (null) are dropped instead of
      // being stored as null.
      if(!(key instanceof CborTextString)){ continue; }

      String name = ((CborTextString) key).getString();
      Object value = toJava(data.get(key));

      if(value == null) continue;

      result.put(name, value);

    }

    return result;
  }

  /**
   * data must be non-null. Entries whose value fromJava cannot convert are skipped.
   */
  public CborMap toCborMap(Map<String, Object> data){
    CborMap result = new CborMap();
    for(String key : data.keySet()){
      CborTextString k = new CborTextString(key);
      CborItem v = fromJava(data.get(key));
      if(v == null) continue;
      result.put(k, v);
    }
    return result;
  }

  public final Object toJava(CborItem item){

    if(item instanceof CborArray) {

      List<Object> l = new ArrayList<>();

      // Unconvertible array entries are dropped, so later indices shift down in the returned
      // Object[].
      for(CborItem entry : ((CborArray) item).getDataItems()){
        Object i = this.toJava(entry);
        if(i == null) continue;
        l.add(i);
      }

      return l.toArray(new Object[l.size()]);
    }
    else if(item instanceof CborByteString){
      return ((CborByteString) item).getBytes();
    }
    else if(item instanceof CborInteger){
      // intValue keeps only the low 32 bits, so integers outside the int range wrap.
      return ((CborInteger) item).getValue().intValue();
    }
    else if(item instanceof CborTextString){
      return ((CborTextString) item).getString();
    }
    else if(item instanceof CborBoolean){
      return item == CborBoolean.TRUE;
    }
    return null;
  }

  public final CborItem fromJava(Object item){


    if (item instanceof Object[]) {
      CborArray array = new CborArray();
      for (Object i : (Object[]) item) {
        array.add(this.fromJava(i));
      }
      return array;
    } else if (item instanceof byte[]) {
      return new CborByteString((byte[]) item);
    } else if (item instanceof Integer) {
      return new CborInteger((Integer) item);
    } else if (item instanceof String) {
      return new CborTextString((String) item);
    } else if (item instanceof Boolean) {
      return ((Boolean) item) ? CborBoolean.TRUE : CborBoolean.FALSE;
    }

    return null;
  }

}
