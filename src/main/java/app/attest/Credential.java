package app.attest;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import webauthn2.CredentialDescriptor;
import webauthn2.CredentialHeader;
import webauthn2.UserEntity;
import webauthn2.PubKeyCredParam;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.SimpleValue;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;
import co.nstant.in.cbor.model.NegativeInteger;
import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;

/**
 * The makeCredential request with its clientDataHash, rp, user, pubKeyCredParams, excludeList,
 * extensions, options, pinAuth and pinProtocol, serialized to a CBOR map with integer keys.
 */
public class Credential extends CborConverter
{
  public byte[] clientDataHash;
  public CredentialHeader rp;
  public UserEntity user;
  public List<PubKeyCredParam> pubKeyCredParams;
  public List<CredentialDescriptor> excludeList;
  public Map<String, Object> extensions;
  public Credential.Flags options;
  public byte[] pinAuth;
  public int pinProtocol;

  public static class Flags
  {
    public Boolean residentKey;
    public Boolean userVerified;
  }

  /**
   * Only a single top-level CBOR map is read. Any other input returns at once and leaves every
   * field as it was. Non-integer keys and unknown integer keys are skipped.
   */
  @Override
  public void parse(byte[] cbor)
    throws CborException
  {
    List<DataItem> items = CborDecoder.decode(cbor);

    if(items.size() != 1 || !(items.get(0) instanceof co.nstant.in.cbor.model.Map)) return;

    co.nstant.in.cbor.model.Map map = (co.nstant.in.cbor.model.Map)items.get(0);
    for(DataItem key : map.getKeys())
    {
      if(!(key instanceof UnsignedInteger)) continue;

      int i = ((UnsignedInteger)key).getValue().intValue();

      if(i == 1)
      {
        clientDataHash = ((ByteString)map.get(key)).getBytes();
      }
      else if(i == 2)
      {
        co.nstant.in.cbor.model.Map item = (co.nstant.in.cbor.model.Map)map.get(key);
        rp = new CredentialHeader();
        rp.fromCbor(item);
      }
      else if(i == 3)
      {
        co.nstant.in.cbor.model.Map item = (co.nstant.in.cbor.model.Map)map.get(key);
        user = new UserEntity();
        user.fromCbor(item);
      }
      else if(i == 4)
      {
        pubKeyCredParams = new ArrayList<>();
        for(DataItem item : ((Array)map.get(key)).getDataItems())
        {
          if(!(item instanceof co.nstant.in.cbor.model.Map)) continue;
          PubKeyCredParam entry = new PubKeyCredParam();
          entry.fromCbor((co.nstant.in.cbor.model.Map)item);
          pubKeyCredParams.add(entry);
        }
      }
      else if(i == 5)
      {
        excludeList = new ArrayList<>();
        for(DataItem item : ((Array)map.get(key)).getDataItems())
        {
          if(!(item instanceof co.nstant.in.cbor.model.Map)) continue;
          CredentialDescriptor entry = new CredentialDescriptor();
          entry.fromCbor((co.nstant.in.cbor.model.Map)item);
          excludeList.add(entry);
        }
      }
      else if(i == 6)
      {
        extensions = toMap((co.nstant.in.cbor.model.Map)map.get(key));
      }
      else if(i == 7)
      {
        options = new Flags();
        co.nstant.in.cbor.model.Map subMap = (co.nstant.in.cbor.model.Map)map.get(key);
        for(DataItem subKey : subMap.getKeys())
        {
          if(!(subKey instanceof UnicodeString)) continue;
          String stringKey = ((UnicodeString)subKey).getString();
          DataItem element = subMap.get(subKey);
          if("rk".equals(stringKey))
          {
            // A flag is true only when the element is exactly SimpleValue.TRUE, the value toBytes writes for
            // true. Any other element, SimpleValue.FALSE included, gives false.
            options.residentKey = element == SimpleValue.TRUE;
          }
          else if("uv".equals(stringKey))
          {
            options.userVerified = element == SimpleValue.TRUE;
          }
        }
      }
      else if(i == 8)
      {
        pinAuth = ((ByteString)map.get(key)).getBytes();
      }
      else if(i == 9)
      {
        pinProtocol = ((UnsignedInteger)map.get(key)).getValue().intValue();
      }
    }
  }

  /**
   * rp and user must be set, or their toCbor calls throw NullPointerException. Null or
   * empty lists and maps are left out, so parsing the result leaves those fields null.
   */
  @Override
  public byte[] toBytes()
    throws CborException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    co.nstant.in.cbor.model.Map root = new co.nstant.in.cbor.model.Map();

    ByteString idEntry = new ByteString(clientDataHash);
    root.put(new UnsignedInteger(1), idEntry);

    DataItem header = this.rp.toCbor();
    root.put(new UnsignedInteger(2), header);

    DataItem trailer = this.user.toCbor();
    root.put(new UnsignedInteger(3), trailer);

    if(pubKeyCredParams != null && !pubKeyCredParams.isEmpty())
    {
      Array array = new Array();
      for(PubKeyCredParam entry : pubKeyCredParams) array.add(entry.toCbor());
      root.put(new UnsignedInteger(4), array);
    }

    if(excludeList != null && !excludeList.isEmpty())
    {
      Array array = new Array();
      for(CredentialDescriptor entry : excludeList) array.add(entry.toCbor());
      root.put(new UnsignedInteger(5), array);
    }

    if(extensions != null && !extensions.isEmpty())
    {
      root.put(new UnsignedInteger(6), toCborMap(extensions));
    }

    // The options entry is written only when at least one flag is set. A null flag is left out
    // rather than written as false.
    if(options != null && (options.residentKey != null || options.userVerified != null))
    {
      co.nstant.in.cbor.model.Map sub = new co.nstant.in.cbor.model.Map();

      if(options.residentKey != null) sub.put(new UnicodeString("rk"), options.residentKey ? SimpleValue.TRUE : SimpleValue.FALSE);
      if(options.userVerified != null) sub.put(new UnicodeString("uv"), options.userVerified ? SimpleValue.TRUE : SimpleValue.FALSE);

      root.put(new UnsignedInteger(7), sub);
    }

    // pinProtocol (key 9) is written only together with pinAuth. A pinProtocol with no pinAuth
    // is lost and parses back as 0.
    if(pinAuth != null)
    {
      root.put(new UnsignedInteger(8), new ByteString(pinAuth));
      root.put(new UnsignedInteger(9), pinProtocol < 0 ? new NegativeInteger(pinProtocol) : new UnsignedInteger(pinProtocol));
    }

    new CborEncoder(out).encode(root);
    return out.toByteArray();
  }
}
