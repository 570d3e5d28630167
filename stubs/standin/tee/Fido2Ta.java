/*
 * Stand-in for the FIDO2 trusted application in the phone's secure element (a device part, not
 * available here). It answers the authenticator commands the app sends through the daemon:
 * request byte 0 is the authenticator type, byte 1 the command, then CBOR; the answer is a status
 * byte (0 = ok, CTAP2 codes otherwise) and CBOR. Keys are software EC P-256 keys made per
 * credential, and signatures are real ECDSA-SHA256 signatures over authData || clientDataHash.
 *
 * Commands: 4 getInfo (version in key 14), 1 makeCredential, 2 getAssertion, 96/113 list
 * a relying party's credentials ten at a time, 97 delete, 7 reset a type, 114 set the trusted-UI
 * logo of a relying party (chunks), 115 note a PIN change of a certificate key; for passkeys
 * also 80 import and 81 export (PasskeyV2 maps: the key handle is the private key, PKCS#8, which
 * an imported key signs with).
 */
package standin.tee;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.NegativeInteger;
import co.nstant.in.cbor.model.Number;
import co.nstant.in.cbor.model.SimpleValue;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;

public class Fido2Ta {
    /** The TEE version getInfo reports; a test may set an older one. */
    public int version = 210;
    static final byte OK = 0x00;
    static final byte INVALID_COMMAND = 0x01;
    static final byte INVALID_CBOR = 0x12;
    static final byte MISSING_PARAMETER = 0x14;
    static final byte CREDENTIAL_EXCLUDED = 0x19;
    static final byte UNSUPPORTED_ALGORITHM = 0x26;
    static final byte NO_CREDENTIALS = 0x2E;
    private static final int PASSKEY = 15;
    private static final int PAGE = 10;
    private static final byte[] AAGUID = sha256("standin.tee.Fido2Ta".getBytes(StandardCharsets.UTF_8), 16);

    /** One key made by makeCredential. */
    public static final class Key {
        public final int type;
        public final String rpId;
        public final byte[] id;
        public final byte[] userId;
        public final String userName;
        public final String displayName;
        public final byte[] accountId;
        public final int created;
        final KeyPair pair;
        int counter;
        public int pinChanges;
        public byte[] uniqueId;
        public byte[] keyHandle;

        Key(int type, String rpId, byte[] id, byte[] userId, String userName, String displayName,
                byte[] accountId, int created, KeyPair pair) {
            this.type = type;
            this.rpId = rpId;
            this.id = id;
            this.userId = userId;
            this.userName = userName;
            this.displayName = displayName;
            this.accountId = accountId;
            this.created = created;
            this.pair = pair;
        }

        public ECPublicKey publicKey() {
            return (ECPublicKey) pair.getPublic();
        }
    }

    private final List<Key> keys = new ArrayList<>();
    private final Map<Integer, List<Key>> listed = new HashMap<>();
    private final Map<Integer, Integer> cursor = new HashMap<>();
    private final Map<String, byte[]> logos = new HashMap<>();
    private final ByteArrayOutputStream logoChunks = new ByteArrayOutputStream();
    private final SecureRandom random = new SecureRandom();

    public synchronized List<Key> getKeys() {
        return new ArrayList<>(keys);
    }

    public synchronized byte[] getLogo(String title) {
        return logos.get(title);
    }

    public synchronized byte[] execute(byte[] request) {
        if (request == null || request.length < 2) {
            return new byte[]{INVALID_COMMAND};
        }
        int type = request[0];
        int command = request[1] & 0xFF;
        try {
            Map<Object, DataItem> body = request.length > 2
                    ? map(CborDecoder.decode(Arrays.copyOfRange(request, 2, request.length)).get(0))
                    : new HashMap<>();
            switch (command) {
                case 4:
                    return answer(getInfo(type));
                case 1:
                    return makeCredential(type, body);
                case 2:
                    return getAssertion(type, body);
                case 96:
                    return list(type, text(body.get(1)), true);
                case 113:
                    return list(type, text(body.get(1)), false);
                case 97:
                    return delete(type, body);
                case 7:
                    keys.removeIf(key -> key.type == type);
                    return new byte[]{OK};
                case 114:
                    return keepLogoChunk(body);
                case 115:
                    return updatePin(type, body);
                case 80:
                    return importPasskeys(type, body);
                case 81:
                    return exportPasskeys(type, body);
                default:
                    return new byte[]{INVALID_COMMAND};
            }
        } catch (CborException | RuntimeException e) {
            return new byte[]{INVALID_CBOR};
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private co.nstant.in.cbor.model.Map getInfo(int type) {
        co.nstant.in.cbor.model.Map info = new co.nstant.in.cbor.model.Map();
        info.put(new UnsignedInteger(1), new Array().add(new UnicodeString("FIDO_2_0")));
        Array extensions = new Array();
        for (String name : extensionsOf(type)) {
            extensions.add(new UnicodeString(name));
        }
        info.put(new UnsignedInteger(2), extensions);
        info.put(new UnsignedInteger(3), new ByteString(AAGUID));
        co.nstant.in.cbor.model.Map options = new co.nstant.in.cbor.model.Map();
        options.put(new UnicodeString("plat"), SimpleValue.TRUE);
        options.put(new UnicodeString("rk"), type == PASSKEY ? SimpleValue.TRUE : SimpleValue.FALSE);
        options.put(new UnicodeString("up"), SimpleValue.TRUE);
        options.put(new UnicodeString("uv"), SimpleValue.TRUE);
        info.put(new UnsignedInteger(4), options);
        info.put(new UnsignedInteger(5), new UnsignedInteger(4096));
        info.put(new UnsignedInteger(9), new Array().add(new UnicodeString("internal")));
        info.put(new UnsignedInteger(14), new UnsignedInteger(version));
        return info;
    }

    /** The request extensions each kind of key reads; the client drops the others. */
    private static List<String> extensionsOf(int type) {
        if (type == 1 || type == 9) {
            return Arrays.asList("GMKeyID", "GMKeyIDCert");
        }
        if (type >= 2 && type <= 7) {
            return Arrays.asList("CUVM", "GMCert");
        }
        return Arrays.asList("credProtect");
    }

    private byte[] makeCredential(int type, Map<Object, DataItem> body) throws GeneralSecurityException {
        byte[] clientDataHash = bytes(body.get(1));
        Map<Object, DataItem> rp = map(body.get(2));
        Map<Object, DataItem> user = map(body.get(3));
        String rpId = rp == null ? null : text(rp.get("id"));
        if (clientDataHash == null || rpId == null || user == null) {
            return new byte[]{MISSING_PARAMETER};
        }
        DataItem params = body.get(4);
        if (params instanceof Array && !hasEs256((Array) params)) {
            return new byte[]{UNSUPPORTED_ALGORITHM};
        }
        if (body.get(5) instanceof Array) {
            for (DataItem excluded : ((Array) body.get(5)).getDataItems()) {
                if (find(type, rpId, bytes(map(excluded).get("id"))) != null) {
                    return new byte[]{CREDENTIAL_EXCLUDED};
                }
            }
        }
        Map<Object, DataItem> extensions = map(body.get(6));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"), random);
        byte[] id = new byte[32];
        random.nextBytes(id);
        Number sysTime = extensions == null ? null : (Number) extensions.get("sysTime");
        Key key = new Key(type, rpId, id, bytes(user.get("id")), text(user.get("name")),
                text(user.get("displayName")),
                extensions == null ? null : bytes(extensions.get("sysAccountId")),
                sysTime == null ? (int) (System.currentTimeMillis() / 1000) : sysTime.getValue().intValue(),
                generator.generateKeyPair());
        keys.add(key);

        byte[] credentialData = concat(AAGUID, ByteBuffer.allocate(2).putShort((short) id.length).array(), id, coseKey(key.publicKey()));
        byte[] authData = authData(rpId, (byte) 0x45, key.counter, credentialData);
        co.nstant.in.cbor.model.Map statement = new co.nstant.in.cbor.model.Map();
        statement.put(new UnicodeString("alg"), new NegativeInteger(-7));
        statement.put(new UnicodeString("sig"), new ByteString(sign(key, concat(authData, clientDataHash))));
        co.nstant.in.cbor.model.Map response = new co.nstant.in.cbor.model.Map();
        response.put(new UnsignedInteger(1), new UnicodeString("packed"));
        response.put(new UnsignedInteger(2), new ByteString(authData));
        response.put(new UnsignedInteger(3), statement);
        return answer(response);
    }

    private byte[] getAssertion(int type, Map<Object, DataItem> body) throws GeneralSecurityException {
        String rpId = text(body.get(1));
        byte[] clientDataHash = bytes(body.get(2));
        if (rpId == null || clientDataHash == null) {
            return new byte[]{MISSING_PARAMETER};
        }
        List<Key> candidates = new ArrayList<>();
        if (body.get(3) instanceof Array) {
            for (DataItem allowed : ((Array) body.get(3)).getDataItems()) {
                Key key = find(type, rpId, bytes(map(allowed).get("id")));
                if (key != null) {
                    candidates.add(key);
                }
            }
        } else {
            candidates.addAll(of(type, rpId));
        }
        if (candidates.isEmpty()) {
            return new byte[]{NO_CREDENTIALS};
        }
        Key key = candidates.get(0);
        key.counter++;
        byte[] authData = authData(rpId, (byte) 0x05, key.counter, null);
        co.nstant.in.cbor.model.Map descriptor = new co.nstant.in.cbor.model.Map();
        descriptor.put(new UnicodeString("type"), new UnicodeString("public-key"));
        descriptor.put(new UnicodeString("id"), new ByteString(key.id));
        co.nstant.in.cbor.model.Map response = new co.nstant.in.cbor.model.Map();
        response.put(new UnsignedInteger(1), descriptor);
        response.put(new UnsignedInteger(2), new ByteString(authData));
        response.put(new UnsignedInteger(3), new ByteString(sign(key, concat(authData, clientDataHash))));
        if (type == PASSKEY && key.userId != null) {
            co.nstant.in.cbor.model.Map user = new co.nstant.in.cbor.model.Map();
            user.put(new UnicodeString("id"), new ByteString(key.userId));
            if (key.userName != null) {
                user.put(new UnicodeString("name"), new UnicodeString(key.userName));
            }
            if (key.displayName != null) {
                user.put(new UnicodeString("displayName"), new UnicodeString(key.displayName));
            }
            response.put(new UnsignedInteger(4), user);
        }
        if (!(body.get(3) instanceof Array) && candidates.size() > 1) {
            response.put(new UnsignedInteger(5), new UnsignedInteger(candidates.size()));
        }
        return answer(response);
    }

    /** Command 96 starts a listing and answers its first ten; each 113 answers the next ten. */
    private byte[] list(int type, String rpId, boolean first) {
        if (first) {
            listed.put(type, of(type, rpId));
            cursor.put(type, 0);
        }
        List<Key> all = listed.getOrDefault(type, new ArrayList<>());
        int start = cursor.getOrDefault(type, 0);
        if (all.isEmpty()) {
            return new byte[]{NO_CREDENTIALS};
        }
        Array page = new Array();
        for (Key key : all.subList(Math.min(start, all.size()), Math.min(start + PAGE, all.size()))) {
            co.nstant.in.cbor.model.Map info = new co.nstant.in.cbor.model.Map();
            info.put(new UnicodeString("timeStamp"), new UnsignedInteger(key.created));
            info.put(new UnicodeString("rpID"), new ByteString(key.rpId.getBytes(StandardCharsets.UTF_8)));
            info.put(new UnicodeString("credential"), new ByteString(key.id));
            if (key.displayName != null) {
                info.put(new UnicodeString("displayName"), new ByteString(key.displayName.getBytes(StandardCharsets.UTF_8)));
            }
            if (key.userId != null) {
                info.put(new UnicodeString("userId"), new ByteString(key.userId));
            }
            if (key.accountId != null) {
                info.put(new UnicodeString("sysId"), new ByteString(key.accountId));
            }
            page.add(info);
        }
        cursor.put(type, start + PAGE);
        co.nstant.in.cbor.model.Map response = new co.nstant.in.cbor.model.Map();
        response.put(new UnicodeString("num"), new UnsignedInteger(all.size()));
        response.put(new UnicodeString("query"), page);
        return answer(response);
    }

    private byte[] delete(int type, Map<Object, DataItem> body) {
        String rpId = text(body.get(1));
        int before = keys.size();
        if (body.get(2) instanceof Array) {
            for (DataItem handle : ((Array) body.get(2)).getDataItems()) {
                keys.remove(find(type, rpId, bytes(handle)));
            }
        } else {
            keys.removeAll(of(type, rpId));
        }
        return new byte[]{keys.size() < before ? OK : NO_CREDENTIALS};
    }

    /** Chunks: 1 title, 5 data, 6 chunks left, 7 first (1); the logo is kept when none is left. */
    private byte[] keepLogoChunk(Map<Object, DataItem> body) {
        byte[] data = bytes(body.get(5));
        Number left = (Number) body.get(6);
        Number first = (Number) body.get(7);
        if (data == null || left == null || first == null) {
            return new byte[]{MISSING_PARAMETER};
        }
        if (first.getValue().intValue() == 1) {
            logoChunks.reset();
        }
        logoChunks.write(data, 0, data.length);
        if (left.getValue().intValue() == 0) {
            byte[] title = bytes(body.get(1));
            logos.put(title == null ? "" : new String(title, StandardCharsets.UTF_8), logoChunks.toByteArray());
        }
        return new byte[]{OK};
    }

    /** 1 the relying party, 8 the id of the certificate key whose PIN the user changed. */
    private byte[] updatePin(int type, Map<Object, DataItem> body) {
        String rpId = text(body.get(1));
        byte[] id = bytes(body.get(8));
        if (rpId == null || id == null) {
            return new byte[]{MISSING_PARAMETER};
        }
        Key key = find(type, rpId, id);
        if (key == null) {
            return new byte[]{NO_CREDENTIALS};
        }
        key.pinChanges++;
        return new byte[]{OK};
    }

    /**
     * Import: key 9 holds PasskeyV2 maps (1 time, 2 rpId, 3 user {1 id, 2 name, 3 display name},
     * 4 unique id, 5 key handle (the PKCS#8 private key that export writes), 6 counter, 7 credential
     * id, 8 account id). A key with the same id is replaced. Entries without rpId, credential id or
     * such a key handle fail: A3 + {"credidlist"}.
     */
    private byte[] importPasskeys(int type, Map<Object, DataItem> body) {
        if (!(body.get(9) instanceof Array)) {
            return new byte[]{MISSING_PARAMETER};
        }
        Array failed = new Array();
        for (DataItem item : ((Array) body.get(9)).getDataItems()) {
            Map<Object, DataItem> passkey = map(item);
            Map<Object, DataItem> user = map(passkey.get(3));
            byte[] rpId = bytes(passkey.get(2));
            byte[] id = bytes(passkey.get(7));
            byte[] keyHandle = bytes(passkey.get(5));
            KeyPair pair = privateKey(keyHandle);
            if (rpId == null || id == null || pair == null) {
                if (id != null) {
                    failed.add(new ByteString(id));
                }
                continue;
            }
            String rp = new String(rpId, StandardCharsets.UTF_8);
            keys.remove(find(type, rp, id));
            Number time = (Number) passkey.get(1);
            Number counter = (Number) passkey.get(6);
            Key key = new Key(type, rp, id, user == null ? null : bytes(user.get(1)),
                    user == null ? null : utf8(user.get(2)), user == null ? null : utf8(user.get(3)),
                    bytes(passkey.get(8)), time == null ? 0 : time.getValue().intValue(), pair);
            key.counter = counter == null ? 0 : counter.getValue().intValue();
            key.uniqueId = bytes(passkey.get(4));
            key.keyHandle = keyHandle;
            keys.add(key);
        }
        if (failed.getDataItems().isEmpty()) {
            return new byte[]{OK};
        }
        co.nstant.in.cbor.model.Map response = new co.nstant.in.cbor.model.Map();
        response.put(new UnicodeString("credidlist"), failed);
        return concat(new byte[]{(byte) 0xA3}, encode(response));
    }

    /**
     * Export: key 2 holds credential ids; the answer lists the PasskeyV2 maps of those found
     * ({"num", "pskinfo"}). A key made here exports its private key (PKCS#8) as key handle.
     */
    private byte[] exportPasskeys(int type, Map<Object, DataItem> body) {
        Array found = new Array();
        if (body.get(2) instanceof Array) {
            for (DataItem id : ((Array) body.get(2)).getDataItems()) {
                Key key = find(type, null, bytes(id));
                if (key != null) {
                    found.add(passkeyMap(key));
                }
            }
        }
        co.nstant.in.cbor.model.Map response = new co.nstant.in.cbor.model.Map();
        response.put(new UnicodeString("num"), new UnsignedInteger(found.getDataItems().size()));
        response.put(new UnicodeString("pskinfo"), found);
        return answer(response);
    }

    private static co.nstant.in.cbor.model.Map passkeyMap(Key key) {
        co.nstant.in.cbor.model.Map user = new co.nstant.in.cbor.model.Map();
        putBytes(user, 1, key.userId);
        putBytes(user, 2, key.userName == null ? null : key.userName.getBytes(StandardCharsets.UTF_8));
        putBytes(user, 3, key.displayName == null ? null : key.displayName.getBytes(StandardCharsets.UTF_8));
        co.nstant.in.cbor.model.Map passkey = new co.nstant.in.cbor.model.Map();
        passkey.put(new UnsignedInteger(1), new UnsignedInteger(key.created));
        putBytes(passkey, 2, key.rpId.getBytes(StandardCharsets.UTF_8));
        passkey.put(new UnsignedInteger(3), user);
        putBytes(passkey, 4, key.uniqueId);
        putBytes(passkey, 5, key.keyHandle != null ? key.keyHandle : key.pair.getPrivate().getEncoded());
        passkey.put(new UnsignedInteger(6), new UnsignedInteger(key.counter));
        putBytes(passkey, 7, key.id);
        putBytes(passkey, 8, key.accountId);
        return passkey;
    }

    private static void putBytes(co.nstant.in.cbor.model.Map map, int slot, byte[] value) {
        if (value != null) {
            map.put(new UnsignedInteger(slot), new ByteString(value));
        }
    }

    private static String utf8(DataItem item) {
        byte[] value = bytes(item);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    private List<Key> of(int type, String rpId) {
        List<Key> found = new ArrayList<>();
        for (Key key : keys) {
            if (key.type == type && (rpId == null || rpId.equals(key.rpId))) {
                found.add(key);
            }
        }
        return found;
    }

    private Key find(int type, String rpId, byte[] id) {
        for (Key key : of(type, rpId)) {
            if (Arrays.equals(key.id, id)) {
                return key;
            }
        }
        return null;
    }

    private static boolean hasEs256(Array params) {
        for (DataItem param : params.getDataItems()) {
            DataItem alg = map(param).get("alg");
            if (alg instanceof Number && ((Number) alg).getValue().intValue() == -7) {
                return true;
            }
        }
        return false;
    }

    private static byte[] authData(String rpId, byte flags, int counter, byte[] credentialData) {
        byte[] head = concat(sha256(rpId.getBytes(StandardCharsets.UTF_8), 32), new byte[]{flags},
                ByteBuffer.allocate(4).putInt(counter).array());
        return credentialData == null ? head : concat(head, credentialData);
    }

    private static byte[] coseKey(ECPublicKey key) {
        co.nstant.in.cbor.model.Map cose = new co.nstant.in.cbor.model.Map();
        cose.put(new UnsignedInteger(1), new UnsignedInteger(2));
        cose.put(new UnsignedInteger(3), new NegativeInteger(-7));
        cose.put(new NegativeInteger(-1), new UnsignedInteger(1));
        cose.put(new NegativeInteger(-2), new ByteString(fixed(key.getW().getAffineX())));
        cose.put(new NegativeInteger(-3), new ByteString(fixed(key.getW().getAffineY())));
        return encode(cose);
    }

    private static byte[] fixed(BigInteger value) {
        byte[] raw = value.toByteArray();
        byte[] out = new byte[32];
        int length = Math.min(raw.length, 32);
        System.arraycopy(raw, raw.length - length, out, 32 - length, length);
        return out;
    }

    /** The key pair of an imported key handle: its PKCS#8 private key alone; null if it is none. */
    private static KeyPair privateKey(byte[] keyHandle) {
        try {
            return keyHandle == null ? null
                    : new KeyPair(null, KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(keyHandle)));
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private static byte[] sign(Key key, byte[] data) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key.pair.getPrivate());
        signature.update(data);
        return signature.sign();
    }

    private static byte[] answer(DataItem item) {
        return concat(new byte[]{OK}, encode(item));
    }

    private static byte[] encode(DataItem item) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            new CborEncoder(out).encode(item);
        } catch (CborException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** The entries of a CBOR map, keyed by Integer for integer keys and String for text keys. */
    private static Map<Object, DataItem> map(DataItem item) {
        if (!(item instanceof co.nstant.in.cbor.model.Map)) {
            return null;
        }
        co.nstant.in.cbor.model.Map cbor = (co.nstant.in.cbor.model.Map) item;
        Map<Object, DataItem> entries = new HashMap<>();
        for (DataItem key : cbor.getKeys()) {
            if (key instanceof Number) {
                entries.put(((Number) key).getValue().intValue(), cbor.get(key));
            } else if (key instanceof UnicodeString) {
                entries.put(((UnicodeString) key).getString(), cbor.get(key));
            }
        }
        return entries;
    }

    private static String text(DataItem item) {
        return item instanceof UnicodeString ? ((UnicodeString) item).getString() : null;
    }

    private static byte[] bytes(DataItem item) {
        return item instanceof ByteString ? ((ByteString) item).getBytes() : null;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static byte[] sha256(byte[] data, int length) {
        try {
            return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(data), length);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
