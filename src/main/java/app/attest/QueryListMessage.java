package app.attest;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import u1.b_2;
import y1.f_2;
import y1.k_2;
import y1.u_2;
import y1.v_2;

public class QueryListMessage extends MessageBase {

  public List<CredentialInfo> queries;
  public int count;


  /**
   * Byte 0 is the type and the remaining bytes are decoded. The list and count are reset only when
   * more than one byte is present, and only k_2 elements become entries.
   */
  public void parse(byte[] decode) throws u1.d_2 {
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
        List<f_2> queryDecoded = b_2.b(cborbyte);
        if(queryDecoded.size() == 1){
          f_2 queryMapItem = queryDecoded.get(0);
          if(queryMapItem instanceof k_2){
            k_2 cborMap = (k_2) queryMapItem;
            Collection<f_2> keys = cborMap.j();
            for(f_2 item :keys){
              if(item instanceof u_2){
                String keyword = (( u_2 ) item).i();
                if("num".equals(keyword)){
                  // Count is taken from "num" as sent, not from the number of queries parsed.
                  count = (( v_2 ) cborMap.i(item)).g().intValue();
                }else if("query".equals(keyword)){
                  y1.c_2 queryInfo = (y1.c_2) cborMap.i(item);
                  List<f_2> values = queryInfo.j();
                  for(int i=0;i<values.size();i++){
                    if(values.get(i) instanceof k_2){
                      queries.add(CredentialInfo.fromCbor((k_2) values.get(i)));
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

    /**
     * Type 0 encodes the type byte followed by the encoded map. "query" is included only for a
     * non-null list, and "num" is always written from count rather than the list size.
     */
    public byte[] toBytes() throws u1.d_2 {
        if(this.status == (byte) 0x00){
            k_2 cborMap = new k_2();
            if(this.queries != null){
                y1.c_2 queryArray = new y1.c_2();
                for(CredentialInfo query : this.queries){
                    queryArray.i(query.toCbor());
                }
                cborMap.k(new u_2("query"),queryArray);
            }
            cborMap.k(new u_2("num"),new v_2((long)this.count));
            ByteArrayOutputStream cborOut = new ByteArrayOutputStream();
            u1.c_2 cborEncoder = new u1.c_2(cborOut);
            cborEncoder.b(cborMap);
            byte[] cborbyte = cborOut.toByteArray();
            ByteBuffer wrbuffer = ByteBuffer.allocate(cborbyte.length+1);
            wrbuffer.put(this.status);
            wrbuffer.put(cborbyte);
            return wrbuffer.array();
        }
        // Any other type encodes as the single type byte.
        ByteBuffer wbbuffer = ByteBuffer.allocate(1);
        wbbuffer.put(this.status);
        return wbbuffer.array();

    }
}
