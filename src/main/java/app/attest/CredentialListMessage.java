package app.attest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import u1.b_2;
import y1.f_2;
import y1.k_2;
import y1.v_2;
import java.io.ByteArrayOutputStream;

public final class CredentialListMessage extends CborConverter {


  public List<byte[]> credentials;



  @Override
  public void parse(byte[] decode) throws u1.d_2 {
    List<f_2> creDecode = b_2.b(decode);
    if (creDecode.size() == 1){
      f_2 creTop = creDecode.get(0);
      if(creTop instanceof k_2){
        k_2 creTopMap = (k_2) creTop;
        Collection<f_2> creTopKeys = creTopMap.j();
        for(f_2 creByte : creTopKeys) {
          if (creByte instanceof v_2) {
            int creType = (( v_2 ) creByte).g().intValue();
            if (creType == 1 || creType == 2){
              y1.c_2 credArray = (y1.c_2) creTopMap.i(creByte);
              credentials = new ArrayList<>();
              Collection<f_2> credentialCol = credArray.j();
              for(f_2 cred:credentialCol){
                if(cred instanceof y1.d_2){
                  y1.d_2 bytecred = (y1.d_2) cred;
                  credentials.add(bytecred.i());
                }
              }
            }
          }
        }
      }
    }
  }

  @Override
  public byte[] toBytes() throws u1.d_2 {
    ByteArrayOutputStream creOut = new ByteArrayOutputStream();
      k_2 creMap = new k_2();
      if(credentials != null) {
        y1.c_2 credentialArray = new y1.c_2();
        for(byte[] cred:credentials){
          if(cred != null && cred.length != 0) {
            y1.d_2 credbs = new y1.d_2(cred);
            credentialArray.i(credbs);
          }
        }
        creMap.k(new v_2(2L),credentialArray);
      }
    u1.c_2 creEncoder = new u1.c_2(creOut);
    creEncoder.b(creMap);
    return creOut.toByteArray();
  }
}
