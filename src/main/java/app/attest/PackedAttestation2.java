package app.attest;

import cbordata.CborArray;
import cbordata.CborBigNumber;
import cbordata.CborByteString;
import cbordata.CborItem;
import cbordata.CborMap;
import cbordata.CborTextString;
import cbor.CborDecoder;
import webauthn2.CoseAlgorithm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
Implementation of the FIDO packed attestation
statement
  
*/
public class PackedAttestation2 extends AttestationStatement {

  public byte[] signature = null; 
  public byte[] certificate = null;
  public List<byte[]> certificates = null; 
  public CoseAlgorithm algorithm = null;

  public byte[] ecdaaKeyId = null;

  public PackedAttestation2(){}

  public PackedAttestation2(
    byte[] signature,
    byte[] certificate,
    List<byte[]> certificates,
    String algorithm
  ){
    this.signature = signature;
    this.certificate = certificate;
    this.certificates = certificates;
    this.algorithm = CoseAlgorithm.fromName(algorithm);
    this.ecdaaKeyId = null;
  }

  /**
   * Accepts the statement either as a CBOR map or as a byte string holding an encoded map. In the
   * second case only the first decoded item is used.
   */
  public static PackedAttestation2 parse(CborItem data){
    PackedAttestation2 pa = new PackedAttestation2();
    if(data instanceof CborByteString){
      byte[] bs = ((CborByteString)data).getBytes();
      List<CborItem> items = null;
      try{
        items = CborDecoder.decode(bs);
      }
      catch(Exception ignored){
        return null;
      }
      data = items.get(0);
    }
    CborMap map = (CborMap) data;
    for(CborItem key : map.getKeys()){
      if(!(key instanceof CborTextString)){
        continue;
      }
      CborTextString tkey = ((CborTextString) key);
      // The first x5c entry becomes certificate and the rest go to certificates, so certificates
      // holds the chain without its first element. An x5c key present with an empty array still
      // leaves certificates as an empty list.
      if(tkey.getString().equals("x5c")){
        CborArray certs = (CborArray)map.get(key);
        List<CborItem> cs = certs.getDataItems();
        if(cs.size()>0){
          pa.certificate = ((CborByteString)cs.get(0)).getBytes();
        }
        pa.certificates = new ArrayList<>();
        for(int j=1;j<cs.size();j++){
          pa.certificates.add(((CborByteString)cs.get(j)).getBytes());
        }
      }
      else if(tkey.getString().equals("sig")){
         pa.signature = ((CborByteString)map.get(key)).getBytes();
      }
      else if(tkey.getString().equals("alg")){
        // "alg" may be a number or a name. intValueExact throws when the number has a fraction or
        // doesn't fit an int. Any other item type leaves algorithm unchanged.
        if(map.get(key) instanceof CborBigNumber){
          pa.algorithm = CoseAlgorithm.fromValue(
            new BigDecimal(((CborBigNumber)map.get(key)).getValue())
            .intValueExact()
          );
        }
        else if(map.get(key) instanceof CborTextString){
          pa.algorithm = CoseAlgorithm.fromName(((CborTextString) map.get(key)).getString());
        }
      }
      else if(tkey.getString().equals("ecdaaKeyId")){
        pa.ecdaaKeyId = ((CborByteString)map.get(key)).getBytes();
      }
    }
    return pa;
  }

  @Override
  public CborItem toCbor() {
    CborMap map = new CborMap();
    CborArray chain = new CborArray();
    // x5c is written only when certificate is set, and then certificates must be non-null because
    // it is iterated. The order is certificate first, then the rest, matching how parse splits
    // them.
    if(certificate != null){
      chain.add(new CborByteString(certificate));
      for(byte[] cert : certificates){
        chain.add(new CborByteString(cert));
      }
      map.put(new CborTextString("x5c"),chain);
    }
  
    if(ecdaaKeyId != null){
      map.put(new CborTextString("ecdaaKeyId"), new CborByteString(ecdaaKeyId));
    }
    
    // sig and alg are always written, so signature and algorithm must be set before calling this.
    map.put(new CborTextString("sig"), new CborByteString(signature));
    map.put(
      new CborTextString("alg"), 
      new CborBigNumber(algorithm.getValue())
    );
    
    return map;
  }

  @Override
  public boolean equals(Object o){
    if(!(o instanceof PackedAttestation2)){
      return false;
    }
    PackedAttestation2 npa = (PackedAttestation2) o;
    // Compares certificate, signature, the chain size and, below, each chain entry plus the
    // algorithm. ecdaaKeyId takes no part in equality.
    if(!(
      (certificate == npa.certificate ||
        Arrays.equals(certificate, npa.certificate))
      && Arrays.equals(signature,npa.signature)
      && (
        certificates == npa.certificates ||
          (certificates != null && npa.certificates != null
            && certificates.size()==npa.certificates.size())
      )
    )){
      return false;
    }
    if(certificates != null){
      for(int i=0;i<certificates.size();i++){
        if(!Arrays.equals(certificates.get(i),npa.certificates.get(i))){
          return false;
        }
      }
    }
    return npa.algorithm == algorithm;
  }
  
}
