/*
 * Reads a status byte followed by a CBOR map with the text keys num and pskinfo, producing a count
 * and a list of PasskeyV2 entries. Byte 0 goes to the inherited status. With at least one more
 * byte, the list and count are reset before decoding, so status-only input keeps earlier values.
 */
package app.attest;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.Array;

public class PskListMessage extends MessageBase {

  public List<PasskeyObject<?>> pskInfos;
  public int count;


  public void parse(byte[] decode) throws CborException {
    if(decode!=null){
      int decLen = decode.length;
      if(decLen > 0){
        status = decode[0];
      }
      if(decLen > 1){
        this.pskInfos = new LinkedList<>();
        this.count = 0;
        byte[] cborbyte = new byte[decLen-1];
        System.arraycopy(decode,1,cborbyte,0,decLen-1);
        // The payload must decode to exactly one map. Otherwise the list stays empty and count
        // stays 0.
        List<DataItem> pskdecoded = CborConverter.decode(cborbyte);
        if(pskdecoded.size() == 1){
          DataItem pskitem = pskdecoded.get(0);
          if(pskitem instanceof Map){
            Map pskmap = (Map) pskitem;
            Collection<DataItem> pskKeys = pskmap.getKeys();
            for(DataItem item :pskKeys){
              if(item instanceof UnicodeString){
                String keyword = (( UnicodeString ) item).getString();
                if("num".equals(keyword)){
                  // num must be an unsigned integer, or the cast throws ClassCastException. count
                  // is kept as sent and is not compared with the number of parsed entries.
                  count = (( UnsignedInteger ) pskmap.get(item)).getValue().intValue();
                }else if("pskinfo".equals(keyword)){
                  // pskinfo must be an array. Other text keys are ignored.
                  Array pskinfocbors = (Array) pskmap.get(item);
                  List<DataItem> values = pskinfocbors.getDataItems();
                  for(int i=0;i<values.size();i++){
                    // Only Map elements become PasskeyV2 entries; others are skipped.
                    if(values.get(i) instanceof Map){
                      PasskeyV2 passkeyV2 = new PasskeyV2();
                      passkeyV2.parse((Map) values.get(i));
                      pskInfos.add(passkeyV2);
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
