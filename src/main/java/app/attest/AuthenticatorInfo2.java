package app.attest;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import y1.c_2;
import y1.d_2;
import y1.f_2;
import y1.k_2;
import y1.o_2;
import y1.u_2;
import y1.v_2;

public class AuthenticatorInfo2 {

  public List<String> versions;
  public List<String> extensions;
  public byte[] aaguid;
  public Options options;
  public int maxMsgSize;
  public int[] pinUvAuthProtocols;
  public List<String> transports;
  public int minPinLength;

  /**
   * Integer keys map to fields as follows: 1 versions, 2 extensions, 3 aaguid, 4 options, 5
   * maxMsgSize, 6 pinUvAuthProtocols, 9 transports, 14 minPinLength. Any other key, and any
   * non-integer key, is skipped.
   */
  public static AuthenticatorInfo2 fromCbor(byte[] cbor) throws u1.d_2 {
    AuthenticatorInfo2 info = new AuthenticatorInfo2();
    List<f_2> list = u1.b_2.b(cbor);
    // Input that is not exactly one CBOR map yields an empty info rather than an exception.
    if (list.size() != 1 || !(list.get(0) instanceof k_2)) {
      return info;
    }
    k_2 map = (k_2) list.get(0);
    for (f_2 key : map.j()) {
      if (key instanceof v_2) {
        if (((v_2) key).g().intValue() == 1) {
          info.versions = new ArrayList<>();
          for (f_2 value : ((c_2) map.i(key)).j()) {
            String stringVal = ((u_2) value).i();
            info.versions.add(stringVal);
          }
          continue;
        }
        if (((v_2) key).g().intValue() == 2) {
          info.extensions = new ArrayList<>();
          for (f_2 value : ((c_2) map.i(key)).j()) {
            String stringVal = ((u_2) value).i();
            info.extensions.add(stringVal);
          }
          continue;
        }
        if (((v_2) key).g().intValue() == 3) {
          info.aaguid = ((d_2) map.i(key)).i();
          continue;
        }
        if (((v_2) key).g().intValue() == 4) {
          info.options = new Options();
          k_2 opts = (k_2) map.i(key);
          for (f_2 opKey : opts.j()) {
            if (opKey instanceof u_2) {
              if ("plat".equals(((u_2) opKey).i())) {
                // Only o_2.h, the value toCbor writes for true, counts as true. An option absent
                // from the map stays null.
                info.options.platform = opts.i(opKey) == o_2.h;
              }
              if ("rk".equals(((u_2) opKey).i())) {
                info.options.residentKey = opts.i(opKey) == o_2.h;
              }
              if ("up".equals(((u_2) opKey).i())) {
                info.options.userPresence = opts.i(opKey) == o_2.h;
              }
              if ("uv".equals(((u_2) opKey).i())) {
                info.options.userVerification = opts.i(opKey) == o_2.h;
              }
              if ("clientPin".equals(((u_2) opKey).i())) {
                info.options.clientPin = opts.i(opKey) == o_2.h;
              }
            }
          }
          continue;
        }
        if (((v_2) key).g().intValue() == 5) {
          info.maxMsgSize = ((v_2) map.i(key)).g().intValue();
          continue;
        }
        if (((v_2) key).g().intValue() == 6) {
          // For example, the array [1, 2] becomes the int array {1, 2}.
          List<Integer> ints = new ArrayList<>();
          for (f_2 value : ((c_2) map.i(key)).j()) {
            ints.add(((v_2) value).g().intValue());
          }
          info.pinUvAuthProtocols = new int[ints.size()];
          for (int i = 0; i < ints.size(); i++) {
            info.pinUvAuthProtocols[i] = ints.get(i);
          }
          continue;
        }
        if (((v_2) key).g().intValue() == 9) {
          info.transports = new ArrayList<>();
          for (f_2 value : ((c_2) map.i(key)).j()) {
            String stringVal = ((u_2) value).i();
            info.transports.add(stringVal);
          }
          continue;
        }
        if (((v_2) key).g().intValue() == 14) {
          info.minPinLength = ((v_2) map.i(key)).g().intValue();
        }
      }
    }

    return info;
  }

  /**
   * Requires non-null versions, aaguid and options, because they are dereferenced unconditionally.
   */
  public byte[] toCbor() throws u1.d_2 {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    k_2 map = new k_2();
    c_2 versionsArr = new c_2();
    for (String version : versions) {
      versionsArr.i(new u_2(version));
    }
    map.k(new v_2(1L), versionsArr);
    if (extensions != null && extensions.size() > 0) {
      c_2 extensionsArr = new c_2();
      for (String extension : extensions) {
        extensionsArr.i(new u_2(extension));
      }
      map.k(new v_2(2L), extensionsArr);
    }
    d_2 aaguidItem = new d_2(aaguid);
    aaguidItem.h(false);
    map.k(new v_2(3L), aaguidItem);
    k_2 optionsItem = new k_2();
    if (options.platform != null) {
      optionsItem.k(new u_2("plat"),
          options.platform ? o_2.h : o_2.g);
    }
    if (options.residentKey != null) {
      optionsItem.k(new u_2("rk"),
          options.residentKey ? o_2.h : o_2.g);
    }
    if (options.userPresence != null) {
      optionsItem.k(new u_2("up"),
          options.userPresence ? o_2.h : o_2.g);
    }
    if (options.userVerification != null) {
      optionsItem.k(new u_2("uv"),
          options.userVerification ? o_2.h : o_2.g);
    }
    if (options.clientPin != null) {
      optionsItem.k(new u_2("clientPin"),
          options.clientPin ? o_2.h : o_2.g);
    }
    // Key 4 is written only when at least one option is non-null.
    if (optionsItem.j() != null && optionsItem.j().size() > 0) {
      map.k(new v_2(4L), optionsItem);
    }
    // maxMsgSize and minPinLength are always written, even when 0.
    map.k(new v_2(5L), new v_2(maxMsgSize));
    // Unlike extensions and transports, an empty protocol array is still written.
    if (pinUvAuthProtocols != null) {
      c_2 pinUvAuthProtocolsItem = new c_2();
      for (int pinUvAuthProtocol : pinUvAuthProtocols) {
        pinUvAuthProtocolsItem.i(new v_2(pinUvAuthProtocol));
      }
      map.k(new v_2(6L), pinUvAuthProtocolsItem);
    }
    if (transports != null && transports.size() > 0) {
      c_2 transportsItem = new c_2();
      for (String transport : transports) {
        transportsItem.i(new u_2(transport));
      }
      map.k(new v_2(9L), transportsItem);
    }
    map.k(new v_2(14L), new v_2(minPinLength));
    u1.c_2 encoder = new u1.c_2(baos);
    encoder.b(map);
    return baos.toByteArray();
  }

  public static class Options {

    public Boolean platform;
    public Boolean residentKey;
    public Boolean userPresence;
    public Boolean userVerification;
    public Boolean clientPin;
  }
}
