/*
 * Represents a packed attestation statement: parse reads a CBOR map, or a byte string holding one
 * encoded map, into a first certificate, the remaining chain, a signature, a COSE algorithm and an
 * optional ECDAA key id. toCbor writes the same text keys back, and equals compares every field by
 * content except the key id.
 */
package app.attest;

import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.NegativeInteger;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.CborDecoder;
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

  /**
   * The algorithm is looked up by name through CoseAlgorithm.fromName, and no ECDAA key id is set.
   */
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

  public static PackedAttestation2 parse(DataItem data){
    PackedAttestation2 pa = new PackedAttestation2();
    // A byte string is decoded as nested CBOR and its first item is used as the map; a decode
    // failure returns null instead of throwing.
    if(data instanceof ByteString){
      byte[] bs = ((ByteString)data).getBytes();
      List<DataItem> items = null;
      try{
        items = CborDecoder.decode(bs);
      }
      catch(Exception ignored){
        return null;
      }
      data = items.get(0);
    }
    // Input that is neither a map nor a byte string wrapping one throws ClassCastException here.
    Map map = (Map) data;
    for(DataItem key : map.getKeys()){
      if(!(key instanceof UnicodeString)){
        continue;
      }
      UnicodeString tkey = ((UnicodeString) key);
      if(tkey.getString().equals("x5c")){
        // The first x5c entry becomes certificate and the rest go to certificates in order, so a
        // three-certificate chain gives one leaf and a list of two; an empty x5c leaves
        // certificate null and certificates empty.
        Array certs = (Array)map.get(key);
        List<DataItem> cs = certs.getDataItems();
        if(cs.size()>0){
          pa.certificate = ((ByteString)cs.get(0)).getBytes();
        }
        pa.certificates = new ArrayList<>();
        for(int j=1;j<cs.size();j++){
          pa.certificates.add(((ByteString)cs.get(j)).getBytes());
        }
      }
      else if(tkey.getString().equals("sig")){
         pa.signature = ((ByteString)map.get(key)).getBytes();
      }
      else if(tkey.getString().equals("alg")){
        // The algorithm may arrive as a negative COSE identifier or as a name; intValueExact
        // throws ArithmeticException if the number does not fit in an int, and any other value
        // type leaves algorithm unset.
        if(map.get(key) instanceof NegativeInteger){
          pa.algorithm = CoseAlgorithm.fromValue(
            new BigDecimal(((NegativeInteger)map.get(key)).getValue())
            .intValueExact()
          );
        }
        else if(map.get(key) instanceof UnicodeString){
          pa.algorithm = CoseAlgorithm.fromName(((UnicodeString) map.get(key)).getString());
        }
      }
      else if(tkey.getString().equals("ecdaaKeyId")){
        pa.ecdaaKeyId = ((ByteString)map.get(key)).getBytes();
      }
    }
    return pa;
  }

  @Override
  public DataItem toCbor() {
    Map map = new Map();
    Array chain = new Array();
    // The chain is written only when a first certificate exists, leaf first and then certificates
    // in list order, while sig and alg are written unconditionally.
    if(certificate != null){
      chain.add(new ByteString(certificate));
      for(byte[] cert : certificates){
        chain.add(new ByteString(cert));
      }
      map.put(new UnicodeString("x5c"),chain);
    }
  
    if(ecdaaKeyId != null){
      map.put(new UnicodeString("ecdaaKeyId"), new ByteString(ecdaaKeyId));
    }
    
    map.put(new UnicodeString("sig"), new ByteString(signature));
    map.put(
      new UnicodeString("alg"), 
      new NegativeInteger(algorithm.getValue())
    );
    
    return map;
  }

  @Override
  public boolean equals(Object o){
    if(!(o instanceof PackedAttestation2)){
      return false;
    }
    PackedAttestation2 npa = (PackedAttestation2) o;
    // Single certificates match when both are null or equal by content; the lists match when they
    // are the same reference or both non-null with equal sizes, and the loop below then compares
    // entries pairwise.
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
    // The algorithm is compared by reference.
    return npa.algorithm == algorithm;
  }
  
}
