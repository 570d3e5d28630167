/*
 * Holds an attestation preference, defaulting to the NONE preference's string form, and an
 * optional list of formats. fromObject builds it from an existing instance or from an encoded JSON
 * string, and toBytes writes it as a CBOR map keyed by field name.
 */
package app.attest;

import android.text.TextUtils;

import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;
import app.util.ByteUtils;
import app.util.JsonHelper;
import webauthn2.AttestationConveyancePreference;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class AttestationOptions {

  public String attestation =
    AttestationConveyancePreference.NONE.toString();
  public String[] attestationFormats;
  
  /**
   * Passes an instance through unchanged, turns a String into UTF-8 JSON via ByteUtils.decode, and
   * returns null for any other type or for null.
   */
  public static AttestationOptions fromObject(Object data){
    
    if (data instanceof AttestationOptions) {
      return (AttestationOptions) data;
    } else if (data instanceof String) {
      String jsonString = new String(
        ByteUtils.decode((String) data),
        StandardCharsets.UTF_8
      );

      return JsonHelper.fromJson(
        jsonString,
        AttestationOptions.class
      );
    }
    return null;
  }

  public byte[] toBytes() throws CborException{
    
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    Map map = new Map();

    if(!TextUtils.isEmpty(attestation)){
     map.put(
        new UnicodeString("attestation"), 
       new UnicodeString(attestation)
      );
    }

    // A null array omits the key, but an empty one is written as an empty CBOR array.
    if(attestationFormats!=null){
      Array arr = new Array();
      for(String format : attestationFormats){
        arr.add(new UnicodeString(format));
      }
      map.put(new UnicodeString("attestationFormats"), arr);
    }
    
    new CborEncoder(out).encode(map);    
    return out.toByteArray();
  }

  
}
