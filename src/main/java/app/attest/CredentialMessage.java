/*
 * Converts a list of PasskeyObject entries to and from a CBOR map whose unsigned key 9 holds an
 * array of maps. parse builds a PasskeyV2 from each map element through PasskeyV2.parse. toBytes
 * adds whatever each entry's toCbor returns to the array.
 */
package app.attest;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnsignedInteger;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.Array;

public final class CredentialMessage extends CborConverter {

  public List<PasskeyObject<?>> credentials;



  @Override
  public void parse(byte[] data) throws CborException {
    List<DataItem> creDecode = CborDecoder.decode(data);
    if (creDecode.size() == 1){
      DataItem creTop = creDecode.get(0);
      if(creTop instanceof Map){
        Map creTopMap = (Map) creTop;
        Collection<DataItem> creTopKeys = creTopMap.getKeys();
        for(DataItem creByte : creTopKeys) {
          if (creByte instanceof UnsignedInteger) {
            int creType = (( UnsignedInteger ) creByte).getValue().intValue();
            // Only key 9 is read. A repeated key 9 replaces the list, and non-map elements are
            // skipped.
            if (creType == 9){
              Array credArray = (Array) creTopMap.get(creByte);
              credentials = new ArrayList<>();
              Collection<DataItem> credentialCol = credArray.getDataItems();
              for(DataItem cred:credentialCol){
                if(cred instanceof Map){
                  // Parsed entries are always PasskeyV2, whatever concrete PasskeyObject type was
                  // serialized.
                  PasskeyV2 credmap = new PasskeyV2();
                  credmap.parse((Map) cred);
                  credentials.add(credmap);
                }
              }
            }
          }
        }
      }
    }
  }

  @Override
  public byte[] toBytes() throws CborException {
    ByteArrayOutputStream creOut = new ByteArrayOutputStream();
    Map creMap = new Map();
    // A null list omits key 9, giving an empty map that parses back to null. An empty list writes
    // an empty array and reads back as an empty list. Every entry must be non-null, since toCbor
    // is called on each.
    if(credentials != null) {
      Array credentialArray = new Array();
      for(PasskeyObject<?> cred:credentials){
          credentialArray.add(cred.toCbor());
      }
      creMap.put(new UnsignedInteger(9L),credentialArray);
    }
    CborEncoder creEncoder = new CborEncoder(creOut);
    creEncoder.encode(creMap);
    return creOut.toByteArray();
  }
}
