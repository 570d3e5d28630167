package app.attest;

import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.DataItem;

/**
 * A basic class as the object for the
 * attestationStatement of MakeCredential.
 * It can be serialized and parsed into a CBOR map.
 */
public abstract class AttestationStatement {

  /**
   * Picks the statement parser by format string. format must be non-null. An unknown format
   * returns null.
   */
  public static AttestationStatement create(String format, DataItem data){
    
    if(format.equals("fido-u2f")){
      return CertificateChain.fromItem(data);
    }
    else if(format.equals("android-safetynet")){
      try{
        return U2fAttestation.fromCbor(data);
      }
      catch(CborException ex){
        return null;
      }
    }
    else if(format.equals("packed")){
      return PackedAttestation2.parse(data);
    }
    else if(format.equals("none")){
      return new NoneAttestation();
    }
    else if(format.equals("android-key")){
      return PackedAttestation.fromCbor(data);
    }
    return null;
  }

  public abstract DataItem toCbor();

}
