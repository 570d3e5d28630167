package app.attest;

import android.text.TextUtils;

import cbor.CborEncoder;
import cbor.CborException;
import cbordata.CborArray;
import cbordata.CborMap;
import cbordata.CborTextString;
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
   * A String is first decoded with ByteUtils.decode and then read as UTF-8 JSON. Any other type,
   * including null, gives null.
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

    CborMap map = new CborMap();

    // attestation is left out when null or empty, so the encoded map may be empty.
    if(!TextUtils.isEmpty(attestation)){
     map.put(
        new CborTextString("attestation"), 
       new CborTextString(attestation)
      );
    }

    // A non-null but empty attestationFormats is still written as an empty array. Only null omits
    // the key.
    if(attestationFormats!=null){
      CborArray arr = new CborArray();
      for(String format : attestationFormats){
        arr.add(new CborTextString(format));
      }
      map.put(new CborTextString("attestationFormats"), arr);
    }
    
    new CborEncoder(out).encode(map);    
    return out.toByteArray();
  }

  
}
