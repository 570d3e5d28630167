/*
 * Converts a list of raw credential byte arrays to and from a CBOR map whose value is an array of
 * byte strings. parse accepts that array under unsigned key 1 or 2. toBytes always writes it under
 * key 2, so output read back keeps the same entries.
 */
package app.attest;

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
import co.nstant.in.cbor.model.ByteString;
import java.io.ByteArrayOutputStream;

public final class CredentialListMessage extends CborConverter {


  public List<byte[]> credentials;



  @Override
  public void parse(byte[] decode) throws CborException {
    List<DataItem> creDecode = CborDecoder.decode(decode);
    if (creDecode.size() == 1){
      DataItem creTop = creDecode.get(0);
      if(creTop instanceof Map){
        Map creTopMap = (Map) creTop;
        Collection<DataItem> creTopKeys = creTopMap.getKeys();
        for(DataItem creByte : creTopKeys) {
          if (creByte instanceof UnsignedInteger) {
            int creType = (( UnsignedInteger ) creByte).getValue().intValue();
            // Keys 1 and 2 both fill credentials, and each match replaces the list. When both keys
            // are present, whichever the map iterates last wins.
            if (creType == 1 || creType == 2){
              // The value must be an array, or the cast throws ClassCastException. Non-byte-string
              // elements are dropped.
              Array credArray = (Array) creTopMap.get(creByte);
              credentials = new ArrayList<>();
              Collection<DataItem> credentialCol = credArray.getDataItems();
              for(DataItem cred:credentialCol){
                if(cred instanceof ByteString){
                  ByteString bytecred = (ByteString) cred;
                  credentials.add(bytecred.getBytes());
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
      // A null list writes an empty map, which parses back to a null list on a fresh object. An
      // empty list writes key 2 with an empty array, which parses back to an empty list.
      if(credentials != null) {
        Array credentialArray = new Array();
        for(byte[] cred:credentials){
          // Null and zero-length entries are skipped. For example, [a, empty, b] goes out as a
          // two-element array and reads back as [a, b].
          if(cred != null && cred.length != 0) {
            ByteString credbs = new ByteString(cred);
            credentialArray.add(credbs);
          }
        }
        creMap.put(new UnsignedInteger(2L),credentialArray);
      }
    CborEncoder creEncoder = new CborEncoder(creOut);
    creEncoder.encode(creMap);
    return creOut.toByteArray();
  }
}
