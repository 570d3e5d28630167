/*
 * Converts a request with unsigned integer keys 1 to 7 between CBOR bytes and typed fields. The
 * keys hold rpId, clientDataHash, an allow list of CredentialDescriptor, an extensions map, up/uv
 * flags, pinAuth bytes and pinProtocol. parse walks the keys of a single top-level map and fills
 * each field it finds, leaving the others as they were. toBytes always writes keys 1 and 2 and
 * adds the rest only when they hold data. Nested conversion goes through CredentialDescriptor and
 * the inherited toMap and toCborMap helpers.
 */
package app.attest;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import co.nstant.in.cbor.CborDecoder;
import webauthn2.CredentialDescriptor;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.SimpleValue;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;
import co.nstant.in.cbor.model.NegativeInteger;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.ByteString;

public class ClientInfoMessage extends CborConverter {

  public String rpId;
  public byte[] clientDataHash;
  public List<CredentialDescriptor> allowList;
  public Map<String, Object> extensions;
  /**
   * Stays null until key 5 is parsed or the field is set. Inside it, a null flag means the flag is
   * absent, which is not the same as false.
   */
  public UserFlags userFlags;
  public byte[] pinAuth;
  /**
   * Defaults to 0. toBytes writes it only when pinAuth is set.
   */
  public int pinProtocol;



  @Override
  public void parse(byte[] data) throws CborException {
    List<DataItem> clientDecode = CborDecoder.decode(data);

    // More than one top-level item, or a non-map item, leaves every field unchanged.
    if(clientDecode.size()==1){
      if(!(clientDecode.get(0) instanceof co.nstant.in.cbor.model.Map)){return;}
      co.nstant.in.cbor.model.Map topMap = (co.nstant.in.cbor.model.Map) clientDecode.get(0);

      Collection<DataItem> topInts = topMap.getKeys();

      // Keys that are not unsigned integers are skipped. Unsigned keys outside 1 to 7 reach the
      // default branch and are ignored.
      for(DataItem key: topInts){
        if(key instanceof UnsignedInteger){
          int intNum = (( UnsignedInteger ) key).getValue().intValue();
          switch(intNum) {
            case 1:
              // Each value cast assumes the expected CBOR type. A mismatch throws
              // ClassCastException out of parse.
              rpId = ( ( UnicodeString ) topMap.get(key)).getString();
              break;
            case 2:
              clientDataHash = ( ( ByteString ) topMap.get(key)).getBytes();
              break;
            case 3:
              // A repeated key 3 replaces earlier descriptors; non-Map elements are skipped.
              allowList = new ArrayList<>();
              Array creentialDis = (( Array ) topMap.get(key));
              Collection<DataItem> credescriptors = creentialDis.getDataItems();
              for(DataItem creditem :credescriptors){
                if(creditem instanceof co.nstant.in.cbor.model.Map){
                  CredentialDescriptor credescriptor = new CredentialDescriptor();
                  // Each descriptor map is handed to CredentialDescriptor.parse, which fills the
                  // new descriptor in place.
                  credescriptor.parse(( co.nstant.in.cbor.model.Map ) creditem );
                  allowList.add(credescriptor);
                }
              }
              break;
            case 4:
              co.nstant.in.cbor.model.Map extension = (( co.nstant.in.cbor.model.Map ) topMap.get(key));
              // The inherited toMap helper converts the nested CBOR map into the extensions field.
              extensions = toMap(extension);
              break;
            case 5:
              // A flag absent from the inner map stays null. A present flag is true only when its
              // value is the same instance as SimpleValue.TRUE.
              this.userFlags = new UserFlags();
              // Key 5 must hold a map. Inner keys that are not text strings, or text other than up
              // and uv, are ignored.
              co.nstant.in.cbor.model.Map userDepend = (( co.nstant.in.cbor.model.Map ) topMap.get(key));
              Collection<DataItem> userDependKeys = userDepend.getKeys();
                for(DataItem dependKey: userDependKeys){
                  if(dependKey instanceof UnicodeString){
                    String userDependString = (( UnicodeString ) dependKey).getString();
                    DataItem value = userDepend.get(dependKey);
                    if("up".equals(userDependString)){
                      userFlags.userPresence = (value == SimpleValue.TRUE);
                    }
                    if("uv".equals(userDependString)){
                      userFlags.userVerification = (value == SimpleValue.TRUE);
                    }

                  }
                }
              break;
            case 6:
              pinAuth = (( ByteString ) topMap.get(key)).getBytes();
              break;
            case 7:
              // After key 7 is read, control falls into default, which only breaks, so the result
              // is the same as an explicit break.
              pinProtocol = (( UnsignedInteger ) topMap.get(key)).getValue().intValue();
            default:
              break;
          }
        }

      }

    }
  }

  @Override
  public byte[] toBytes() throws CborException {
    ByteArrayOutputStream bodyOut = new ByteArrayOutputStream();
    co.nstant.in.cbor.model.Map topMap = new co.nstant.in.cbor.model.Map();
    // rpId and clientDataHash are written unconditionally, so both should be set before calling.
    UnicodeString verString = new UnicodeString(rpId);
    topMap.put(new UnsignedInteger(1L),verString);
    ByteString challengeString = new ByteString(clientDataHash);
    topMap.put(new UnsignedInteger(2L),challengeString);
    // allowList and extensions are written only when non-empty, so empty collections read back as
    // null.
    if(allowList!=null && !allowList.isEmpty()){
      Array creDecArray = new Array();
      for(CredentialDescriptor device:allowList){
        co.nstant.in.cbor.model.Map creDecMap = device.toCbor();
        creDecArray.add(creDecMap);
      }
      topMap.put(new UnsignedInteger(3L),creDecArray);
    }
    if(extensions !=null && !extensions.isEmpty()){
      DataItem extensionMap = toCborMap(extensions);
      topMap.put(new UnsignedInteger(4L),extensionMap);
    }
    if(userFlags != null){
      // A UserFlags with both flags null still writes key 5 as an empty map. That map parses back
      // as a UserFlags whose flags are both null.
      co.nstant.in.cbor.model.Map userDepened = new co.nstant.in.cbor.model.Map();
      if(userFlags.userPresence != null) {
        userDepened.put(new UnicodeString("up"), (userFlags.userPresence) ? SimpleValue.TRUE : SimpleValue.FALSE);
      }
      if(userFlags.userVerification !=null) {
        userDepened.put(new UnicodeString("uv"), (userFlags.userVerification) ? SimpleValue.TRUE : SimpleValue.FALSE);
      }
      topMap.put(new UnsignedInteger(5L),userDepened);
    }
    // pinProtocol goes out only together with pinAuth, so pinProtocol set without pinAuth is dropped.
    if(pinAuth !=null){
      ByteString payloadByte = new ByteString(this.pinAuth);
      topMap.put(new UnsignedInteger(6L),payloadByte);
      // Negative values become NegativeInteger and others UnsignedInteger. For example,
      // pinProtocol 1 is written as unsigned 1 and -1 as negative -1.
      DataItem retry = this.pinProtocol < 0 ? new NegativeInteger(this.pinProtocol) : new UnsignedInteger(this.pinProtocol);
      topMap.put(new UnsignedInteger(7L),retry);
    }


    CborEncoder encoder = new CborEncoder(bodyOut);
    encoder.encode(topMap);
    return bodyOut.toByteArray();
  }


  /**
   * Boolean rather than boolean, so that an absent flag (null) stays distinct from false in both
   * parse and toBytes.
   */
  public static class UserFlags{
    public Boolean userPresence;
    public Boolean userVerification;
  }
}
