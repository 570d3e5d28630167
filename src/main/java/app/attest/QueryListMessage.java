/*
 * Carries a status byte plus a CBOR map with the text keys num and query, holding a count and a
 * list of CredentialInfo. parse reads byte 0 as status and decodes the rest through
 * CborConverter.decode and CredentialInfo.fromCbor, whatever the status. toBytes writes the map
 * back with CredentialInfo.toCbor, but only for status 0x00.
 */
package app.attest;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.Array;

public class QueryListMessage extends MessageBase {

  public List<CredentialInfo> queries;
  public int count;


  /**
   * Byte 0 is the type and the remaining bytes are decoded. The list and count are reset only when
   * more than one byte is present, and only Map elements become entries.
   */
  public void parse(byte[] decode) throws CborException {
    if(decode!=null){
      int queryLen = decode.length;
      if(queryLen > 0){
        this.status = decode[0];
      }
      if(queryLen > 1){
        queries = new LinkedList<>();
        count = 0;
        byte[] cborbyte = new byte[queryLen-1];
        System.arraycopy(decode,1,cborbyte,0,queryLen-1);
        List<DataItem> queryDecoded = CborConverter.decode(cborbyte);
        // Anything other than one top-level map leaves the reset empty list and a count of 0.
        if(queryDecoded.size() == 1){
          DataItem queryMapItem = queryDecoded.get(0);
          if(queryMapItem instanceof Map){
            Map cborMap = (Map) queryMapItem;
            Collection<DataItem> keys = cborMap.getKeys();
            for(DataItem item :keys){
              if(item instanceof UnicodeString){
                String keyword = (( UnicodeString ) item).getString();
                if("num".equals(keyword)){
                  // num must be an unsigned integer, or the cast throws ClassCastException. count
                  // is kept as sent and is not checked against the parsed entries.
                  count = (( UnsignedInteger ) cborMap.get(item)).getValue().intValue();
                }else if("query".equals(keyword)){
                  // query must be an array. Other text keys are ignored.
                  Array queryInfo = (Array) cborMap.get(item);
                  List<DataItem> values = queryInfo.getDataItems();
                  for(int i=0;i<values.size();i++){
                    if(values.get(i) instanceof Map){
                      queries.add(CredentialInfo.fromCbor((Map) values.get(i)));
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

    public byte[] toBytes() throws CborException {
        // Any status other than 0x00 encodes as one byte even if queries is set. A body parsed
        // under such a status is therefore dropped on the way back out.
        if(this.status == (byte) 0x00){
            Map cborMap = new Map();
            // A null list omits query, but num is always written. For example, status 0 with no
            // queries and count 0 gives 0x00 followed by a one-entry map.
            if(this.queries != null){
                Array queryArray = new Array();
                for(CredentialInfo query : this.queries){
                    queryArray.add(query.toCbor());
                }
                cborMap.put(new UnicodeString("query"),queryArray);
            }
            // count is written as given rather than as queries.size(), so the two can disagree.
            cborMap.put(new UnicodeString("num"),new UnsignedInteger((long)this.count));
            ByteArrayOutputStream cborOut = new ByteArrayOutputStream();
            CborEncoder cborEncoder = new CborEncoder(cborOut);
            cborEncoder.encode(cborMap);
            byte[] cborbyte = cborOut.toByteArray();
            // One extra leading byte holds the status, matching parse, which strips byte 0.
            ByteBuffer wrbuffer = ByteBuffer.allocate(cborbyte.length+1);
            wrbuffer.put(this.status);
            wrbuffer.put(cborbyte);
            return wrbuffer.array();
        }
        ByteBuffer wbbuffer = ByteBuffer.allocate(1);
        wbbuffer.put(this.status);
        return wbbuffer.array();

    }
}
