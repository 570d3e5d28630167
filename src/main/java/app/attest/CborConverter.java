/*
 * Base for message types that parse themselves from CBOR bytes and encode back, plus helpers
 * mapping between CBOR items and plain Java values. toJava and fromJava recurse through arrays and
 * cover byte strings, integers, text and booleans; toMap and toCborMap apply them to maps with
 * text keys.
 */
package app.attest;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.SimpleValue;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.UnsignedInteger;
import co.nstant.in.cbor.model.NegativeInteger;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.UnicodeString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CborConverter {

  public abstract void parse(byte[] data) throws CborException;

  public abstract byte[] toBytes() throws CborException;

  /**
   * CborDecoder.decode; the library's unchecked errors on malformed input are thrown as the
   * CborException that callers handle.
   */
  public static List<DataItem> decode(byte[] bytes) throws CborException {
    try {
      return CborDecoder.decode(bytes);
    } catch (RuntimeException e) {
      throw new CborException(e);
    }
  }


  /**
   * Returns null for a null map. Non-text keys are skipped, and any value toJava maps to null,
   * such as a nested map or a negative integer, is left out.
   */
  public Map<String, Object> toMap(co.nstant.in.cbor.model.Map data){

    if(data == null) return null;

    Map<String, Object> result = new HashMap<>();

    for(DataItem key : data.getKeys()){

      if(!(key instanceof UnicodeString)){ continue; }

      String name = ((UnicodeString) key).getString();
      Object value = toJava(data.get(key));

      if(value == null) continue;

      result.put(name, value);

    }

    return result;
  }

  /**
   * A null argument throws on keySet, unlike toMap; entries whose values fromJava cannot map,
   * including null values, are skipped.
   */
  public co.nstant.in.cbor.model.Map toCborMap(Map<String, Object> data){
    co.nstant.in.cbor.model.Map result = new co.nstant.in.cbor.model.Map();
    for(String key : data.keySet()){
      UnicodeString k = new UnicodeString(key);
      DataItem v = fromJava(data.get(key));
      if(v == null) continue;
      result.put(k, v);
    }
    return result;
  }

  public final Object toJava(DataItem item){

    if(item instanceof Array) {

      List<Object> l = new ArrayList<>();

      for(DataItem entry : ((Array) item).getDataItems()){
        Object i = this.toJava(entry);
        if(i == null) continue;
        l.add(i);
      }

      // Unmappable elements are dropped, so an array [1, {}, "a"] yields {1, "a"} and later
      // indexes shift down.
      return l.toArray(new Object[l.size()]);
    }
    else if(item instanceof ByteString){
      return ((ByteString) item).getBytes();
    }
    else if(item instanceof UnsignedInteger){
      // intValue keeps only the low 32 bits, so values above Integer.MAX_VALUE do not come back
      // unchanged.
      return ((UnsignedInteger) item).getValue().intValue();
    }
    else if(item instanceof UnicodeString){
      return ((UnicodeString) item).getString();
    }
    else if(item == SimpleValue.TRUE || item == SimpleValue.FALSE){
      return item == SimpleValue.TRUE;
    }
    return null;
  }

  public final DataItem fromJava(Object item){


    if (item instanceof Object[]) {
      Array array = new Array();
      for (Object i : (Object[]) item) {
        array.add(this.fromJava(i));
      }
      return array;
    } else if (item instanceof byte[]) {
      return new ByteString((byte[]) item);
    } else if (item instanceof Integer) {
      // Negative Integers become NegativeInteger, so -7 encodes as a CBOR negative integer while 7
      // stays unsigned; Long and other number types return null.
      return (Integer) item < 0 ? new NegativeInteger((Integer) item) : new UnsignedInteger((Integer) item);
    } else if (item instanceof String) {
      return new UnicodeString((String) item);
    } else if (item instanceof Boolean) {
      return ((Boolean) item) ? SimpleValue.TRUE : SimpleValue.FALSE;
    }

    return null;
  }

}
