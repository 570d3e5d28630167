package app.attest;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import u1.b_2;
import webauthn2.CredentialDescriptor;
import y1.f_2;
import y1.k_2;
import y1.o_2;
import y1.u_2;
import y1.v_2;

public class ClientInfoMessage extends CborConverter {

  public String version;
  public byte[] challenge;
  public List<CredentialDescriptor> devices;
  public Map<String, Object> extensions;
  public UserFlags userFlags;
  public byte[] payload;
  public int retries;



  @Override
  public void parse(byte[] data) throws u1.d_2 {
    List<f_2> clientDecode = b_2.b(data);

    if(clientDecode.size()==1){
      if(!(clientDecode.get(0) instanceof k_2)){return;}
      k_2 topMap = (k_2) clientDecode.get(0);

      Collection<f_2> topInts = topMap.j();

      for(f_2 key: topInts){
        if(key instanceof v_2){
          int intNum = (( v_2 ) key).g().intValue();
          switch(intNum) {
            case 1:
              version = ( ( u_2 ) topMap.i(key)).i();
              break;
            case 2:
              challenge = ( ( y1.d_2 ) topMap.i(key)).i();
              break;
            case 3:
              // A repeated key 3 replaces earlier descriptors; non-k_2 elements are skipped.
              devices = new ArrayList<>();
              y1.c_2 creentialDis = (( y1.c_2 ) topMap.i(key));
              Collection<f_2> credescriptors = creentialDis.j();
              for(f_2 creditem :credescriptors){
                if(creditem instanceof k_2){
                  CredentialDescriptor credescriptor = new CredentialDescriptor();
                  credescriptor.parse(( k_2 ) creditem );
                  devices.add(credescriptor);
                }
              }
              break;
            case 4:
              k_2 extension = (( k_2 ) topMap.i(key));
              extensions = toMap(extension);
              break;
            case 5:
              // A flag absent from the inner map stays null. A present flag is true only when its
              // value is the same instance as o_2.h.
              this.userFlags = new UserFlags();
              k_2 userDepend = (( k_2 ) topMap.i(key));
              Collection<f_2> userDependKeys = userDepend.j();
                for(f_2 dependKey: userDependKeys){
                  if(dependKey instanceof u_2){
                    String userDependString = (( u_2 ) dependKey).i();
                    f_2 value = userDepend.i(dependKey);
                    if("up".equals(userDependString)){
                      userFlags.userPresence = (value == o_2.h);
                    }
                    if("uv".equals(userDependString)){
                      userFlags.userVerification = (value == o_2.h);
                    }

                  }
                }
              break;
            case 6:
              payload = (( y1.d_2 ) topMap.i(key)).i();
              break;
            case 7:
              retries = (( v_2 ) topMap.i(key)).g().intValue();
            default:
              break;
          }
        }

      }

    }
  }

  @Override
  public byte[] toBytes() throws u1.d_2 {
    ByteArrayOutputStream bodyOut = new ByteArrayOutputStream();
    k_2 topMap = new k_2();
    u_2 verString = new u_2(version);
    topMap.k(new v_2(1L),verString);
    y1.d_2 challengeString = new y1.d_2(challenge);
    topMap.k(new v_2(2L),challengeString);
    // Devices and extensions are written only when non-empty, so empty collections read back as
    // null.
    if(devices!=null && !devices.isEmpty()){
      y1.c_2 creDecArray = new y1.c_2();
      for(CredentialDescriptor device:devices){
        k_2 creDecMap = device.toCbor();
        creDecArray.i(creDecMap);
      }
      topMap.k(new v_2(3L),creDecArray);
    }
    if(extensions !=null && !extensions.isEmpty()){
      f_2 extensionMap = toCborMap(extensions);
      topMap.k(new v_2(4L),extensionMap);
    }
    // The key 5 map is written even when both flags are null, and each flag is included only if
    // set.
    if(userFlags != null){
      k_2 userDepened = new k_2();
      if(userFlags.userPresence != null) {
        userDepened.k(new u_2("up"), (userFlags.userPresence) ? o_2.h : o_2.g);
      }
      if(userFlags.userVerification !=null) {
        userDepened.k(new u_2("uv"), (userFlags.userVerification) ? o_2.h : o_2.g);
      }
      topMap.k(new v_2(5L),userDepened);
    }
    // Retries go out only together with a payload, so retries set without a payload are dropped.
    if(payload !=null){
      y1.d_2 payloadByte = new y1.d_2(this.payload);
      topMap.k(new v_2(6L),payloadByte);
      v_2 retry = new v_2(this.retries);
      topMap.k(new v_2(7L),retry);
    }


    u1.c_2 encoder = new u1.c_2(bodyOut);
    encoder.b(topMap);
    return bodyOut.toByteArray();
  }


  public static class UserFlags{
    public Boolean userPresence;
    public Boolean userVerification;
  }
}
