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
        credentialId = ((ByteString)map.get(key)).getBytes();
      }
      else if(i == 2)
      {
        co.nstant.in.cbor.model.Map item = (co.nstant.in.cbor.model.Map)map.get(key);
        header = new CredentialHeader();
        header.fromCbor(item);
      }
      else if(i == 3)
      {
        co.nstant.in.cbor.model.Map item = (co.nstant.in.cbor.model.Map)map.get(key);
        trailer = new UserEntity();
        trailer.fromCbor(item);
      }
      else if(i == 4)
      {
        keyEntries = new ArrayList<>();
        for(DataItem item : ((Array)map.get(key)).getDataItems())
        {
          if(!(item instanceof co.nstant.in.cbor.model.Map)) continue;
          PubKeyCredParam entry = new PubKeyCredParam();
          entry.fromCbor((co.nstant.in.cbor.model.Map)item);
          keyEntries.add(entry);
        }
      }
      else if(i == 5)
      {
        publicKeys = new ArrayList<>();
        for(DataItem item : ((Array)map.get(key)).getDataItems())
        {
          if(!(item instanceof co.nstant.in.cbor.model.Map)) continue;
          CredentialDescriptor entry = new CredentialDescriptor();
          entry.fromCbor((co.nstant.in.cbor.model.Map)item);
          publicKeys.add(entry);
        }
      }
      else if(i == 6)
      {
        extras = toMap((co.nstant.in.cbor.model.Map)map.get(key));
      }
      else if(i == 7)
      {
        flags = new Flags();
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
            flags.residentKey = element == SimpleValue.TRUE;
          }
          else if("uv".equals(stringKey))
          {
            flags.userVerified = element == SimpleValue.TRUE;
          }
        }
      }
      else if(i == 8)
      {
        userHandle = ((ByteString)map.get(key)).getBytes();
      }
      else if(i == 9)
      {
        counter = ((UnsignedInteger)map.get(key)).getValue().intValue();
      }
    }
  }

  /**
   * Header and trailer must be set, or their toCbor calls throw NullPointerException. Null or
   * empty lists and maps are left out, so parsing the result leaves those fields null.
   */
  @Override
  public byte[] toBytes()
    throws CborException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    co.nstant.in.cbor.model.Map root = new co.nstant.in.cbor.model.Map();

    ByteString idEntry = new ByteString(credentialId);
    root.put(new UnsignedInteger(1), idEntry);

    DataItem header = this.header.toCbor();
    root.put(new UnsignedInteger(2), header);

    DataItem trailer = this.trailer.toCbor();
    root.put(new UnsignedInteger(3), trailer);

    if(keyEntries != null && !keyEntries.isEmpty())
    {
      Array array = new Array();
      for(PubKeyCredParam entry : keyEntries) array.add(entry.toCbor());
      root.put(new UnsignedInteger(4), array);
    }

    if(publicKeys != null && !publicKeys.isEmpty())
    {
      Array array = new Array();
      for(CredentialDescriptor entry : publicKeys) array.add(entry.toCbor());
      root.put(new UnsignedInteger(5), array);
    }

    if(extras != null && !extras.isEmpty())
    {
      root.put(new UnsignedInteger(6), toCborMap(extras));
    }

    // The flags entry is written only when at least one flag is set. A null flag is left out
    // rather than written as false.
    if(flags != null && (flags.residentKey != null || flags.userVerified != null))
    {
      co.nstant.in.cbor.model.Map sub = new co.nstant.in.cbor.model.Map();

      if(flags.residentKey != null) sub.put(new UnicodeString("rk"), flags.residentKey ? SimpleValue.TRUE : SimpleValue.FALSE);
      if(flags.userVerified != null) sub.put(new UnicodeString("uv"), flags.userVerified ? SimpleValue.TRUE : SimpleValue.FALSE);

      root.put(new UnsignedInteger(7), sub);
    }

    // Counter (key 9) is written only together with the user handle. A counter with no user handle
    // is lost and parses back as 0.
    if(userHandle != null)
    {
      root.put(new UnsignedInteger(8), new ByteString(userHandle));
      root.put(new UnsignedInteger(9), counter < 0 ? new NegativeInteger(counter) : new UnsignedInteger(counter));
    }

    new CborEncoder(out).encode(root);
    return out.toByteArray();
  }
}
