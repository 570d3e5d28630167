/*
 * Holds authenticator info and converts it to and from a CBOR map keyed by small integers.
 * fromCbor fills the fields from a single top-level map, and toCbor writes them back under the
 * same keys, with the options nested as a map of text keys holding CBOR booleans. The Options
 * flags are tri-state, so an option can be true, false or absent, and absence survives a round
 * trip.
 */
package app.attest;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.SimpleValue;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;
import co.nstant.in.cbor.model.NegativeInteger;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;

public class AuthenticatorInfo2 {

  public List<String> versions;
  public List<String> extensions;
  public byte[] aaguid;
  /**
   * Null until key 4 is read; each flag inside stays null unless its key appears.
   */
  public Options options;
  public int maxMsgSize;
  public int[] pinUvAuthProtocols;
  public List<String> transports;
  public int firmwareVersion;

  /**
   * Integer keys map to fields as follows: 1 versions, 2 extensions, 3 aaguid, 4 options, 5
   * maxMsgSize, 6 pinUvAuthProtocols, 9 transports, 14 firmwareVersion. Any other key, and any
   * non-integer key, is skipped.
   */
  public static AuthenticatorInfo2 fromCbor(byte[] cbor) throws CborException {
    // Returned unchanged, with null lists, null arrays and zero ints, when the input is not
    // exactly one map.
    AuthenticatorInfo2 info = new AuthenticatorInfo2();
    List<DataItem> list = CborConverter.decode(cbor);
    if (list.size() != 1 || !(list.get(0) instanceof Map)) {
      return info;
    }
    Map map = (Map) list.get(0);
    for (DataItem key : map.getKeys()) {
      if (key instanceof UnsignedInteger) {
        // Every branch ends with continue, so a key matches at most one branch; a value of the
        // wrong CBOR type throws ClassCastException.
        if (((UnsignedInteger) key).getValue().intValue() == 1) {
          info.versions = new ArrayList<>();
          for (DataItem value : ((Array) map.get(key)).getDataItems()) {
            String stringVal = ((UnicodeString) value).getString();
            info.versions.add(stringVal);
          }
          continue;
        }
        if (((UnsignedInteger) key).getValue().intValue() == 2) {
          info.extensions = new ArrayList<>();
          for (DataItem value : ((Array) map.get(key)).getDataItems()) {
            String stringVal = ((UnicodeString) value).getString();
            info.extensions.add(stringVal);
          }
          continue;
        }
        if (((UnsignedInteger) key).getValue().intValue() == 3) {
          info.aaguid = ((ByteString) map.get(key)).getBytes();
          continue;
        }
        if (((UnsignedInteger) key).getValue().intValue() == 4) {
          // A fresh Options replaces any earlier one, and option keys other than the five known
          // names are ignored.
          info.options = new Options();
          Map opts = (Map) map.get(key);
          for (DataItem opKey : opts.getKeys()) {
            if (opKey instanceof UnicodeString) {
              if ("plat".equals(((UnicodeString) opKey).getString())) {
                // Only SimpleValue.TRUE, the value toCbor writes for true, counts as true. An option absent
                // from the map stays null.
                info.options.platform = opts.get(opKey) == SimpleValue.TRUE;
              }
              if ("rk".equals(((UnicodeString) opKey).getString())) {
                info.options.residentKey = opts.get(opKey) == SimpleValue.TRUE;
              }
              if ("up".equals(((UnicodeString) opKey).getString())) {
                info.options.userPresence = opts.get(opKey) == SimpleValue.TRUE;
              }
              if ("uv".equals(((UnicodeString) opKey).getString())) {
                info.options.userVerification = opts.get(opKey) == SimpleValue.TRUE;
              }
              if ("clientPin".equals(((UnicodeString) opKey).getString())) {
                info.options.clientPin = opts.get(opKey) == SimpleValue.TRUE;
              }
            }
          }
          continue;
        }
        if (((UnsignedInteger) key).getValue().intValue() == 5) {
          // intValue keeps only the low 32 bits of the value, so for example 4294967297 is read as
          // 1.
          info.maxMsgSize = ((UnsignedInteger) map.get(key)).getValue().intValue();
          continue;
        }
        if (((UnsignedInteger) key).getValue().intValue() == 6) {
          // Values are collected into a list and then copied into an int array of the same length
          // and order.
          List<Integer> ints = new ArrayList<>();
          for (DataItem value : ((Array) map.get(key)).getDataItems()) {
            ints.add(((UnsignedInteger) value).getValue().intValue());
          }
          info.pinUvAuthProtocols = new int[ints.size()];
          for (int i = 0; i < ints.size(); i++) {
            info.pinUvAuthProtocols[i] = ints.get(i);
          }
          continue;
        }
        if (((UnsignedInteger) key).getValue().intValue() == 9) {
          info.transports = new ArrayList<>();
          for (DataItem value : ((Array) map.get(key)).getDataItems()) {
            String stringVal = ((UnicodeString) value).getString();
            info.transports.add(stringVal);
          }
          continue;
        }
        if (((UnsignedInteger) key).getValue().intValue() == 14) {
          info.firmwareVersion = ((UnsignedInteger) map.get(key)).getValue().intValue();
        }
      }
    }

    return info;
  }

  /**
   * versions and options must be non-null, since versions is iterated and options is dereferenced
   * unconditionally.
   */
  public byte[] toCbor() throws CborException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    Map map = new Map();
    Array versionsArr = new Array();
    for (String version : versions) {
      versionsArr.add(new UnicodeString(version));
    }
    map.put(new UnsignedInteger(1L), versionsArr);
    // An empty extensions list is omitted just like a null one, so it is read back as null.
    if (extensions != null && extensions.size() > 0) {
      Array extensionsArr = new Array();
      for (String extension : extensions) {
        extensionsArr.add(new UnicodeString(extension));
      }
      map.put(new UnsignedInteger(2L), extensionsArr);
    }
    ByteString aaguidItem = new ByteString(aaguid);
    // Writes the aaguid as one definite-length byte string rather than in chunks.
    aaguidItem.setChunked(false);
    map.put(new UnsignedInteger(3L), aaguidItem);
    Map optionsItem = new Map();
    if (options.platform != null) {
      optionsItem.put(new UnicodeString("plat"),
          options.platform ? SimpleValue.TRUE : SimpleValue.FALSE);
    }
    if (options.residentKey != null) {
      optionsItem.put(new UnicodeString("rk"),
          options.residentKey ? SimpleValue.TRUE : SimpleValue.FALSE);
    }
    if (options.userPresence != null) {
      optionsItem.put(new UnicodeString("up"),
          options.userPresence ? SimpleValue.TRUE : SimpleValue.FALSE);
    }
    if (options.userVerification != null) {
      optionsItem.put(new UnicodeString("uv"),
          options.userVerification ? SimpleValue.TRUE : SimpleValue.FALSE);
    }
    if (options.clientPin != null) {
      optionsItem.put(new UnicodeString("clientPin"),
          options.clientPin ? SimpleValue.TRUE : SimpleValue.FALSE);
    }
    // Key 4 is written only when at least one flag is set, so an Options with all flags null
    // produces no key 4.
    if (optionsItem.getKeys() != null && optionsItem.getKeys().size() > 0) {
      map.put(new UnsignedInteger(4L), optionsItem);
    }
    // maxMsgSize and firmwareVersion are always written, even when 0.
    map.put(new UnsignedInteger(5L), maxMsgSize < 0 ? new NegativeInteger(maxMsgSize) : new UnsignedInteger(maxMsgSize));
    // Unlike extensions and transports, an empty array here is still written as an empty array;
    // only null omits key 6.
    if (pinUvAuthProtocols != null) {
      Array pinUvAuthProtocolsItem = new Array();
      for (int pinUvAuthProtocol : pinUvAuthProtocols) {
        pinUvAuthProtocolsItem.add(pinUvAuthProtocol < 0 ? new NegativeInteger(pinUvAuthProtocol) : new UnsignedInteger(pinUvAuthProtocol));
      }
      map.put(new UnsignedInteger(6L), pinUvAuthProtocolsItem);
    }
    if (transports != null && transports.size() > 0) {
      Array transportsItem = new Array();
      for (String transport : transports) {
        transportsItem.add(new UnicodeString(transport));
      }
      map.put(new UnsignedInteger(9L), transportsItem);
    }
    map.put(new UnsignedInteger(14L), firmwareVersion < 0 ? new NegativeInteger(firmwareVersion) : new UnsignedInteger(firmwareVersion));
    CborEncoder encoder = new CborEncoder(baos);
    encoder.encode(map);
    return baos.toByteArray();
  }

  /**
   * Each flag is a Boolean rather than a boolean so that null can mean the option is absent: it is
   * then neither written nor read.
   */
  public static class Options {

    public Boolean platform;
    public Boolean residentKey;
    public Boolean userPresence;
    public Boolean userVerification;
    public Boolean clientPin;
  }
}
