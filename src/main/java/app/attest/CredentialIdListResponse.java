package app.attest;

import app.util.ByteUtils;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import u1.b_2;
import y1.f_2;
import y1.k_2;
import y1.u_2;

public class CredentialIdListResponse extends MessageBase {

  public List<String> credentialIds;

  /**
   * The body is decoded only when the type byte is -93. Otherwise credentialIds keeps its previous
   * value, and empty input keeps the previous type.
   */
  public void parse(byte[] decode) throws u1.d_2 {
    if(decode!=null){
      int queryLen = decode.length;
      if(queryLen > 0){
        this.status = decode[0];
      }
      if(this.status == (byte) -93 && queryLen > 1){
        credentialIds = new LinkedList<>();
        byte[] cborbyte = new byte[queryLen-1];
        System.arraycopy(decode,1,cborbyte,0,queryLen-1);
        List<f_2> queryDecoded = b_2.b(cborbyte);
        if(queryDecoded.size() == 1){
          f_2 queryMapItem = queryDecoded.get(0);
          if(queryMapItem instanceof k_2){
            k_2 cborMap = (k_2) queryMapItem;
            Collection<f_2> keys = cborMap.j();
            for(f_2 item :keys){
              if(item instanceof u_2){
                String keyword = (( u_2 ) item).i();
                if("credidlist".equals(keyword)){
                  y1.c_2 queryInfo = (y1.c_2) cborMap.i(item);
                  Collection<f_2> values = queryInfo.j();
                  for(f_2 value:values){
                    // Only d_2 values are kept, each turned into a string by
                    // ByteUtils.encodeToString.
                    if(value instanceof y1.d_2){
                      y1.d_2 cborByteString = (y1.d_2) value;
                      credentialIds.add(ByteUtils.encodeToString(cborByteString.i()));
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
