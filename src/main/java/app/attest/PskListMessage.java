package app.attest;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import u1.b_2;
import y1.f_2;
import y1.k_2;
import y1.u_2;
import y1.v_2;

public class PskListMessage extends MessageBase {

  public List<PasskeyObject<?>> pskInfos;
  public int count;


  /**
   * Byte 0 is the type and the remaining bytes are decoded. The list and count are reset only when
   * more than one byte is present.
   */
  public void parse(byte[] decode) throws u1.d_2 {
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
        List<f_2> pskdecoded = b_2.b(cborbyte);
        if(pskdecoded.size() == 1){
          f_2 pskitem = pskdecoded.get(0);
          if(pskitem instanceof k_2){
            k_2 pskmap = (k_2) pskitem;
            Collection<f_2> pskKeys = pskmap.j();
            for(f_2 item :pskKeys){
              if(item instanceof u_2){
                String keyword = (( u_2 ) item).i();
                if("num".equals(keyword)){
                  // Count is taken from "num" as sent, not from the number of entries parsed.
                  count = (( v_2 ) pskmap.i(item)).g().intValue();
                }else if("pskinfo".equals(keyword)){
                  y1.c_2 pskinfocbors = (y1.c_2) pskmap.i(item);
                  List<f_2> values = pskinfocbors.j();
                  for(int i=0;i<values.size();i++){
                    // Only k_2 elements become PasskeyV2 entries; others are skipped.
                    if(values.get(i) instanceof k_2){
                      PasskeyV2 passkeyV2 = new PasskeyV2();
                      passkeyV2.parse((k_2) values.get(i));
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
