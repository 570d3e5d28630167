/*
 * Reads a status byte followed by a CBOR map, and for one status value collects the byte strings
 * under the text key credidlist as strings. Byte 0 sets the inherited status. The rest is decoded
 * by CborConverter.decode only when that status equals -93 and more bytes follow. Other statuses
 * leave credentialIds untouched.
 */
package app.attest;

import app.util.ByteUtils;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.ByteString;

public class CredentialIdListResponse extends MessageBase {

  public List<String> credentialIds;

  public void parse(byte[] decode) throws CborException {
    if(decode!=null){
      int queryLen = decode.length;
      if(queryLen > 0){
        this.status = decode[0];
      }
      // The list is replaced only in this branch. A call with another status therefore keeps
      // whatever list an earlier call produced.
      if(this.status == (byte) -93 && queryLen > 1){
        credentialIds = new LinkedList<>();
        byte[] cborbyte = new byte[queryLen-1];
        System.arraycopy(decode,1,cborbyte,0,queryLen-1);
        List<DataItem> queryDecoded = CborConverter.decode(cborbyte);
        // A payload that is not exactly one map yields an empty, non-null list.
        if(queryDecoded.size() == 1){
          DataItem queryMapItem = queryDecoded.get(0);
          if(queryMapItem instanceof Map){
            Map cborMap = (Map) queryMapItem;
            Collection<DataItem> keys = cborMap.getKeys();
            for(DataItem item :keys){
              if(item instanceof UnicodeString){
                String keyword = (( UnicodeString ) item).getString();
                if("credidlist".equals(keyword)){
                  // The value under credidlist must be an array, or the cast throws
                  // ClassCastException. Text keys other than credidlist are ignored.
                  Array queryInfo = (Array) cborMap.get(item);
                  Collection<DataItem> values = queryInfo.getDataItems();
                  for(DataItem value:values){
                    // Only ByteString values are kept, each turned into a string by
                    // ByteUtils.encodeToString.
                    if(value instanceof ByteString){
                      ByteString cborByteString = (ByteString) value;
                      credentialIds.add(ByteUtils.encodeToString(cborByteString.getBytes()));
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
  }
}
