package app.attest;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import u1.b_2;
import y1.f_2;
import y1.k_2;
import y1.v_2;

public final class CredentialMessage extends CborConverter {

  public List<PasskeyObject<?>> credentials;



  @Override
  public void parse(byte[] data) throws u1.d_2 {
    List<f_2> creDecode = b_2.b(data);
    if (creDecode.size() == 1){
      f_2 creTop = creDecode.get(0);
      if(creTop instanceof k_2){
        k_2 creTopMap = (k_2) creTop;
        Collection<f_2> creTopKeys = creTopMap.j();
        for(f_2 creByte : creTopKeys) {
          if (creByte instanceof v_2) {
            int creType = (( v_2 ) creByte).g().intValue();
            if (creType == 9){
              y1.c_2 credArray = (y1.c_2) creTopMap.i(creByte);
              credentials = new ArrayList<>();
              Collection<f_2> credentialCol = credArray.j();
              for(f_2 cred:credentialCol){
                if(cred instanceof k_2){
                  PasskeyV2 credmap = new PasskeyV2();
                  credmap.parse((k_2) cred);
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
  public byte[] toBytes() throws u1.d_2 {
    ByteArrayOutputStream creOut = new ByteArrayOutputStream();
    k_2 creMap = new k_2();
    if(credentials != null) {
      y1.c_2 credentialArray = new y1.c_2();
      for(PasskeyObject<?> cred:credentials){
          credentialArray.i(cred.toCbor());
      }
      creMap.k(new v_2(9L),credentialArray);
    }
    u1.c_2 creEncoder = new u1.c_2(creOut);
    creEncoder.b(creMap);
    return creOut.toByteArray();
  }
}
