package app.attest;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util.ByteUtils;
import webauthn2.CredentialDescriptor;
import webauthn2.UserEntity;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.SimpleValue;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;

/**
 * A device record, serialized to a CBOR map with integer keys.
 */
public class DeviceRecord
{
  /**
   * -1 means no numberOfCredentials. serialize writes key 5 only for values above 0, so 0 and negatives are
   * left out and parse back as -1.
   */
  public int numberOfCredentials = -1;
  public Boolean verified;

  /**
   * The credential.
   */
  public CredentialDescriptor credential;

  /**
   * The signature.
   */
  public byte[] signature;

  /**
   * The user.
   */
  public UserEntity user;

  /**
   * The authenticator data.
   */
  public byte[] authData;

  /**
   * Extra keys; only "devicePubKey" is serialized, as "dpkSig".
   */
  public Map<String, Object> keyMap;

  /**
   * Turns CBOR bytes into an instance.
   * @param cbor The CBOR bytes.
   * @return The instance.
   */
  public static DeviceRecord parse(byte[] cbor)
    throws CborException
  {
    DeviceRecord record = new DeviceRecord();

    List<DataItem> items = CborConverter.decode(cbor);

    // Anything other than one top-level map gives an empty record with numberOfCredentials -1.
    if(items.size() != 1 || !(items.get(0) instanceof co.nstant.in.cbor.model.Map)) return record;

    co.nstant.in.cbor.model.Map map = (co.nstant.in.cbor.model.Map)items.get(0);
    for(DataItem key : map.getKeys())
    {
      if(!(key instanceof UnsignedInteger)) continue;

      UnsignedInteger ikey = (UnsignedInteger) key;
      // Only keys 1 to 6 and 8 are read. Any other integer key is ignored.
      switch(ikey.getValue().intValue())
      {
        case 1:
          record.credential = new CredentialDescriptor();
          record.credential.fromCbor((co.nstant.in.cbor.model.Map)map.get(key));
          break;
        case 2:
          record.authData = ((ByteString)map.get(key)).getBytes();
          break;
        case 3:
          record.signature = ((ByteString)map.get(key)).getBytes();
          break;
        case 4:
          record.user = new UserEntity();
          record.user.fromCbor((co.nstant.in.cbor.model.Map) map.get(key));
          break;
        case 5:
          record.numberOfCredentials = ((UnsignedInteger)map.get(key)).getValue().intValue();
          break;
        case 6:
          // True only when the element is exactly SimpleValue.TRUE, the value serialize writes for true. Any
          // other value gives false.
          record.verified = map.get(key) == SimpleValue.TRUE;
          break;
        case 8:
          record.keyMap = new HashMap<>();
          co.nstant.in.cbor.model.Map subMap = (co.nstant.in.cbor.model.Map)map.get(key);
          for(DataItem subKey : subMap.getKeys())
          {
            if(!(subKey instanceof UnicodeString)) continue;
            String stringKey = ((UnicodeString)subKey).getString();
            // Only "dpkSig" is read, and it is stored under "devicePubKey" as parsed by parseKey.
            // serialize writes it back only when the stored value is a String.
            if("dpkSig".equals(stringKey))
            {
              byte[] value = ((ByteString)subMap.get(subKey)).getBytes();
              record.keyMap.put("devicePubKey", ByteUtils.parseKey(value));
            }
          }
          break;
      }
    }

    return record;
  }

  /**
   * Dumps the information to CBOR.
   */
  public byte[] serialize()
    throws CborException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    co.nstant.in.cbor.model.Map root = new co.nstant.in.cbor.model.Map();

    if(credential != null)
    {
      root.put(new UnsignedInteger(1), credential.toCbor());
    }

    // authData and signature are written unconditionally, unlike the other fields.
    root.put(new UnsignedInteger(2), new ByteString(authData));
    root.put(new UnsignedInteger(3), new ByteString(signature));

    if(user != null)
    {
      root.put(new UnsignedInteger(4), user.toCbor());
    }

    if(numberOfCredentials > 0)
    {
      root.put(new UnsignedInteger(5), new UnsignedInteger(numberOfCredentials));
    }

    if(verified != null)
    {
      root.put(new UnsignedInteger(6), verified ? SimpleValue.TRUE : SimpleValue.FALSE);
    }

    // A non-null keyMap with no String "devicePubKey" still writes an empty map under key 8.
    if(keyMap != null)
    {
      co.nstant.in.cbor.model.Map subMap = new co.nstant.in.cbor.model.Map();
      for(String key : keyMap.keySet())
      {
        if("devicePubKey".equals(key))
        {
          Object obj = keyMap.get(key);
          if(obj instanceof String)
          {
            subMap.put(new UnicodeString("dpkSig"), new ByteString(ByteUtils.decode((String) obj)));
          }
        }
      }
      root.put(new UnsignedInteger(8), subMap);
    }

    new CborEncoder(out).encode(root);
    return out.toByteArray();
  }
}
