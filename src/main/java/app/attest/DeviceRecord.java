package app.attest;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util.ByteUtils;
import webauthn2.CredentialDescriptor;
import webauthn2.UserEntity;
import y1.d_2;
import y1.f_2;
import y1.k_2;
import y1.o_2;
import y1.u_2;
import y1.v_2;

/**
 * A device record, serialized to a CBOR map with integer keys.
 */
public class DeviceRecord
{
  /**
   * -1 means no version. serialize writes key 5 only for values above 0, so 0 and negatives are
   * left out and parse back as -1.
   */
  public int version = -1;
  public Boolean verified;

  /**
   * The primary credential.
   */
  public CredentialDescriptor primaryKey;

  /**
   * The signature.
   */
  public byte[] signature;

  /**
   * The attestation data.
   */
  public UserEntity attestation;

  /**
   * The challenge.
   */
  public byte[] challenge;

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
    throws u1.d_2
  {
    DeviceRecord record = new DeviceRecord();

    List<f_2> items = u1.b_2.b(cbor);

    // Anything other than one top-level map gives an empty record with version -1.
    if(items.size() != 1 || !(items.get(0) instanceof k_2)) return record;

    k_2 map = (k_2)items.get(0);
    for(f_2 key : map.j())
    {
      if(!(key instanceof v_2)) continue;

      v_2 ikey = (v_2) key;
      // Only keys 1 to 6 and 8 are read. Any other integer key is ignored.
      switch(ikey.g().intValue())
      {
        case 1:
          record.primaryKey = new CredentialDescriptor();
          record.primaryKey.fromCbor((k_2)map.i(key));
          break;
        case 2:
          record.challenge = ((d_2)map.i(key)).i();
          break;
        case 3:
          record.signature = ((d_2)map.i(key)).i();
          break;
        case 4:
          record.attestation = new UserEntity();
          record.attestation.fromCbor((k_2) map.i(key));
          break;
        case 5:
          record.version = ((v_2)map.i(key)).g().intValue();
          break;
        case 6:
          // True only when the element is exactly o_2.h, the value serialize writes for true. Any
          // other value gives false.
          record.verified = map.i(key) == o_2.h;
          break;
        case 8:
          record.keyMap = new HashMap<>();
          k_2 subMap = (k_2)map.i(key);
          for(f_2 subKey : subMap.j())
          {
            if(!(subKey instanceof u_2)) continue;
            String stringKey = ((u_2)subKey).i();
            // Only "dpkSig" is read, and it is stored under "devicePubKey" as parsed by parseKey.
            // serialize writes it back only when the stored value is a String.
            if("dpkSig".equals(stringKey))
            {
              byte[] value = ((d_2)subMap.i(subKey)).i();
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
    throws u1.d_2
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    k_2 root = new k_2();

    if(primaryKey != null)
    {
      root.k(new v_2(1), primaryKey.toCbor());
    }

    // Challenge and signature are written unconditionally, unlike the other fields.
    root.k(new v_2(2), new d_2(challenge));
    root.k(new v_2(3), new d_2(signature));

    if(attestation != null)
    {
      root.k(new v_2(4), attestation.toCbor());
    }

    if(version > 0)
    {
      root.k(new v_2(5), new v_2(version));
    }

    if(verified != null)
    {
      root.k(new v_2(6), verified ? o_2.h : o_2.g);
    }

    // A non-null keyMap with no String "devicePubKey" still writes an empty map under key 8.
    if(keyMap != null)
    {
      k_2 subMap = new k_2();
      for(String key : keyMap.keySet())
      {
        if("devicePubKey".equals(key))
        {
          Object obj = keyMap.get(key);
          if(obj instanceof String)
          {
            subMap.k(new u_2("dpkSig"), new d_2(ByteUtils.decode((String) obj)));
          }
        }
      }
      root.k(new v_2(8), subMap);
    }

    new u1.c_2(out).b(root);
    return out.toByteArray();
  }
}
