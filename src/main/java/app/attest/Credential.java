package app.attest;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import webauthn2.CredentialDescriptor;
import webauthn2.CredentialHeader;
import webauthn2.UserEntity;
import webauthn2.PubKeyCredParam;
import y1.c_2;
import y1.d_2;
import y1.f_2;
import y1.k_2;
import y1.o_2;
import y1.u_2;
import y1.v_2;

/**
 * A stored credential with its id, header, trailer, key entries, public keys, extras, flags and
 * user handle, serialized to a CBOR map with integer keys.
 */
public class Credential extends CborConverter
{
  public byte[] credentialId;
  public CredentialHeader header;
  public UserEntity trailer;
  public List<PubKeyCredParam> keyEntries;
  public List<CredentialDescriptor> publicKeys;
  public Map<String, Object> extras;
  public Credential.Flags flags;
  public byte[] userHandle;
  public int counter;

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
    throws u1.d_2
  {
    List<f_2> items = u1.b_2.b(cbor);

    if(items.size() != 1 || !(items.get(0) instanceof k_2)) return;

    k_2 map = (k_2)items.get(0);
    for(f_2 key : map.j())
    {
      if(!(key instanceof v_2)) continue;

      int i = ((v_2)key).g().intValue();

      if(i == 1)
      {
        credentialId = ((d_2)map.i(key)).i();
      }
      else if(i == 2)
      {
        k_2 item = (k_2)map.i(key);
        header = new CredentialHeader();
        header.fromCbor(item);
      }
      else if(i == 3)
      {
        k_2 item = (k_2)map.i(key);
        trailer = new UserEntity();
        trailer.fromCbor(item);
      }
      else if(i == 4)
      {
        keyEntries = new ArrayList<>();
        for(f_2 item : ((c_2)map.i(key)).j())
        {
          if(!(item instanceof k_2)) continue;
          PubKeyCredParam entry = new PubKeyCredParam();
          entry.fromCbor((k_2)item);
          keyEntries.add(entry);
        }
      }
      else if(i == 5)
      {
        publicKeys = new ArrayList<>();
        for(f_2 item : ((c_2)map.i(key)).j())
        {
          if(!(item instanceof k_2)) continue;
          CredentialDescriptor entry = new CredentialDescriptor();
          entry.fromCbor((k_2)item);
          publicKeys.add(entry);
        }
      }
      else if(i == 6)
      {
        extras = toMap((k_2)map.i(key));
      }
      else if(i == 7)
      {
        flags = new Flags();
        k_2 subMap = (k_2)map.i(key);
        for(f_2 subKey : subMap.j())
        {
          if(!(subKey instanceof u_2)) continue;
          String stringKey = ((u_2)subKey).i();
          f_2 element = subMap.i(subKey);
          if("rk".equals(stringKey))
          {
            // A flag is true only when the element is exactly o_2.h, the value toBytes writes for
            // true. Any other element, o_2.g included, gives false.
            flags.residentKey = element == o_2.h;
          }
          else if("uv".equals(stringKey))
          {
            flags.userVerified = element == o_2.h;
          }
        }
      }
      else if(i == 8)
      {
        userHandle = ((d_2)map.i(key)).i();
      }
      else if(i == 9)
      {
        counter = ((v_2)map.i(key)).g().intValue();
      }
    }
  }

  /**
   * Header and trailer must be set, or their toCbor calls throw NullPointerException. Null or
   * empty lists and maps are left out, so parsing the result leaves those fields null.
   */
  @Override
  public byte[] toBytes()
    throws u1.d_2
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    k_2 root = new k_2();

    d_2 idEntry = new d_2(credentialId);
    root.k(new v_2(1), idEntry);

    f_2 header = this.header.toCbor();
    root.k(new v_2(2), header);

    f_2 trailer = this.trailer.toCbor();
    root.k(new v_2(3), trailer);

    if(keyEntries != null && !keyEntries.isEmpty())
    {
      c_2 array = new c_2();
      for(PubKeyCredParam entry : keyEntries) array.i(entry.toCbor());
      root.k(new v_2(4), array);
    }

    if(publicKeys != null && !publicKeys.isEmpty())
    {
      c_2 array = new c_2();
      for(CredentialDescriptor entry : publicKeys) array.i(entry.toCbor());
      root.k(new v_2(5), array);
    }

    if(extras != null && !extras.isEmpty())
    {
      root.k(new v_2(6), toCborMap(extras));
    }

    // The flags entry is written only when at least one flag is set. A null flag is left out
    // rather than written as false.
    if(flags != null && (flags.residentKey != null || flags.userVerified != null))
    {
      k_2 sub = new k_2();

      if(flags.residentKey != null) sub.k(new u_2("rk"), flags.residentKey ? o_2.h : o_2.g);
      if(flags.userVerified != null) sub.k(new u_2("uv"), flags.userVerified ? o_2.h : o_2.g);

      root.k(new v_2(7), sub);
    }

    // Counter (key 9) is written only together with the user handle. A counter with no user handle
    // is lost and parses back as 0.
    if(userHandle != null)
    {
      root.k(new v_2(8), new d_2(userHandle));
      root.k(new v_2(9), new v_2(counter));
    }

    new u1.c_2(out).b(root);
    return out.toByteArray();
  }
}
