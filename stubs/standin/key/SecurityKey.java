/*
 * Stand-in for a roaming FIDO security key (a token on USB, NFC or BLE). It answers CTAP2
 * (getInfo, makeCredential, getAssertion, getNextAssertion, clientPIN protocol 1 when a PIN is set:
 * getKeyAgreement and getPINToken, pinAuth checked) and U2F raw messages (register,
 * authenticate, version) from its input: P-256 keys made per credential, a self-signed attestation
 * certificate, real ECDSA signatures and a signature counter. The framing of each link is here too:
 * CTAPHID reports and the HID report descriptor (USB), ISO 7816 APDUs with chaining (NFC) and FIDO
 * BLE frames (control point writes in, status notifications out). A key made with ctap2 false is a
 * U2F-only key: it rejects CTAP2 commands as such keys do. Test code joins these methods to the
 * host's USB, NFC and Bluetooth GATT shadows.
 */
package standin.key;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.NegativeInteger;
import co.nstant.in.cbor.model.SimpleValue;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityKey {
    /** FIDO HID report descriptor: usage page 0xF1D0, usage 0x01, 64-byte input and output reports. */
    public static final byte[] REPORT_DESCRIPTOR = {0x06, (byte) 0xD0, (byte) 0xF1, 0x09, 0x01, (byte) 0xA1, 0x01,
            0x09, 0x20, 0x15, 0x00, 0x26, (byte) 0xFF, 0x00, 0x75, 0x08, (byte) 0x95, 0x40, (byte) 0x81, 0x02,
            0x09, 0x21, 0x15, 0x00, 0x26, (byte) 0xFF, 0x00, 0x75, 0x08, (byte) 0x95, 0x40, (byte) 0x91, 0x02,
            (byte) 0xC0};
    public static final byte[] FIDO_AID = {(byte) 0xA0, 0x00, 0x00, 0x06, 0x47, 0x2F, 0x00, 0x01};

    public final boolean ctap2;
    public final byte[] aaguid = new byte[16];
    public final KeyPair attestationKey;
    public final byte[] certificate;
    /** BLE control point length the key reports; BLE frames it sends are at most this long. */
    public int controlPointLength = 20;
    public int counter;
    /** The PIN set on the key; null: none (getInfo then reports clientPin false). */
    public String pin;
    public int pinRetries = 8;

    private final SecureRandom random = new SecureRandom();
    private final HashMap<String, Credential> credentials = new HashMap<>();
    private final LinkedList<byte[]> pendingAssertions = new LinkedList<>();
    private final List<Integer> channels = new ArrayList<>();
    private ByteArrayOutputStream hidMessage;
    private int hidChannel, hidCommand, hidLength;
    private ByteArrayOutputStream bleMessage;
    private int bleCommand, bleLength;
    private ByteArrayOutputStream apduChain = new ByteArrayOutputStream();
    private byte[] apduRest = new byte[0];
    private KeyPair agreementKey = newKeyPair();
    private byte[] pinToken;

    static class Credential {
        KeyPair keyPair;
        byte[] rpIdHash;
        DataItem user;
    }

    public SecurityKey(boolean ctap2) {
        this.ctap2 = ctap2;
        random.nextBytes(aaguid);
        attestationKey = newKeyPair();
        certificate = selfSignedCertificate(attestationKey, "Soft Security Key Attestation");
    }

    // ---------------------------------------------------------------- messages

    /** One message as a BLE or HID MSG carries it: a U2F APDU (first byte 0) or a CTAP2 command. */
    public byte[] message(byte[] message) {
        return message.length > 0 && message[0] == 0 ? u2f(message) : ctap(message);
    }

    /** CTAP2: command byte and CBOR in, status byte and CBOR out. */
    public synchronized byte[] ctap(byte[] request) {
        if (!ctap2 || request.length == 0) {
            return new byte[]{0x01};
        }
        try {
            co.nstant.in.cbor.model.Map params = request.length > 1
                    ? (co.nstant.in.cbor.model.Map) CborDecoder.decode(Arrays.copyOfRange(request, 1, request.length)).get(0)
                    : new co.nstant.in.cbor.model.Map();
            switch (request[0]) {
                case 0x04:
                    return ok(getInfo());
                case 0x01:
                    return makeCredential(params);
                case 0x02:
                    return getAssertion(params);
                case 0x08:
                    return pendingAssertions.isEmpty() ? new byte[]{0x30} : pendingAssertions.removeFirst();
                case 0x06:
                    return clientPin(params);
                default:
                    return new byte[]{0x01};
            }
        } catch (Exception e) {
            return new byte[]{0x12};
        }
    }

    private DataItem getInfo() {
        co.nstant.in.cbor.model.Map options = new co.nstant.in.cbor.model.Map();
        options.put(new UnicodeString("rk"), SimpleValue.TRUE);
        options.put(new UnicodeString("up"), SimpleValue.TRUE);
        options.put(new UnicodeString("plat"), SimpleValue.FALSE);
        options.put(new UnicodeString("clientPin"), pin != null ? SimpleValue.TRUE : SimpleValue.FALSE);
        Array versions = new Array();
        versions.add(new UnicodeString("U2F_V2"));
        versions.add(new UnicodeString("FIDO_2_0"));
        Array transports = new Array();
        for (String t : new String[]{"usb", "nfc", "ble"}) {
            transports.add(new UnicodeString(t));
        }
        co.nstant.in.cbor.model.Map info = new co.nstant.in.cbor.model.Map();
        info.put(new UnsignedInteger(1), versions);
        info.put(new UnsignedInteger(3), new ByteString(aaguid));
        info.put(new UnsignedInteger(4), options);
        info.put(new UnsignedInteger(5), new UnsignedInteger(1200));
        info.put(new UnsignedInteger(9), transports);
        return info;
    }

    private byte[] makeCredential(co.nstant.in.cbor.model.Map params) throws Exception {
        byte[] clientDataHash = bytes(params.get(new UnsignedInteger(1)));
        co.nstant.in.cbor.model.Map rp = (co.nstant.in.cbor.model.Map) params.get(new UnsignedInteger(2));
        byte[] rpIdHash = sha256(text(rp.get(new UnicodeString("id"))).getBytes(StandardCharsets.UTF_8));
        boolean es256 = false;
        for (DataItem p : ((Array) params.get(new UnsignedInteger(4))).getDataItems()) {
            DataItem alg = ((co.nstant.in.cbor.model.Map) p).get(new UnicodeString("alg"));
            es256 |= alg instanceof NegativeInteger && ((NegativeInteger) alg).getValue().intValue() == -7;
        }
        if (!es256) {
            return new byte[]{0x26};
        }
        DataItem exclude = params.get(new UnsignedInteger(5));
        if (exclude instanceof Array) {
            for (DataItem d : ((Array) exclude).getDataItems()) {
                if (find(bytes(((co.nstant.in.cbor.model.Map) d).get(new UnicodeString("id"))), rpIdHash) != null) {
                    return new byte[]{0x19};
                }
            }
        }
        DataItem options = params.get(new UnsignedInteger(7));
        if (options != null && SimpleValue.TRUE.equals(((co.nstant.in.cbor.model.Map) options).get(new UnicodeString("uv")))) {
            return new byte[]{0x2B};
        }
        DataItem pinAuth = params.get(new UnsignedInteger(8));
        if (pin != null && pinAuth == null) {
            return new byte[]{0x36};
        }
        if (pinAuth != null && !pinAuthValid(pinAuth, clientDataHash)) {
            return new byte[]{0x33};
        }
        boolean rk = options != null && SimpleValue.TRUE.equals(((co.nstant.in.cbor.model.Map) options).get(new UnicodeString("rk")));

        Credential credential = new Credential();
        credential.keyPair = newKeyPair();
        credential.rpIdHash = rpIdHash;
        credential.user = rk ? params.get(new UnsignedInteger(3)) : null;
        byte[] credentialId = new byte[32];
        random.nextBytes(credentialId);
        credentials.put(hex(credentialId), credential);

        byte[] authData = concat(rpIdHash, new byte[]{(byte) (pinAuth != null ? 0x45 : 0x41)}, ByteBuffer.allocate(4).putInt(++counter).array(), aaguid,
                new byte[]{0, (byte) credentialId.length}, credentialId,
                cbor(coseKey((ECPublicKey) credential.keyPair.getPublic(), -7)));

        co.nstant.in.cbor.model.Map attStmt = new co.nstant.in.cbor.model.Map();
        attStmt.put(new UnicodeString("alg"), new NegativeInteger(-7));
        attStmt.put(new UnicodeString("sig"), new ByteString(sign(attestationKey, authData, clientDataHash)));
        Array x5c = new Array();
        x5c.add(new ByteString(certificate));
        attStmt.put(new UnicodeString("x5c"), x5c);
        co.nstant.in.cbor.model.Map response = new co.nstant.in.cbor.model.Map();
        response.put(new UnsignedInteger(1), new UnicodeString("packed"));
        response.put(new UnsignedInteger(2), new ByteString(authData));
        response.put(new UnsignedInteger(3), attStmt);
        return ok(response);
    }

    private byte[] getAssertion(co.nstant.in.cbor.model.Map params) throws Exception {
        byte[] rpIdHash = sha256(text(params.get(new UnsignedInteger(1))).getBytes(StandardCharsets.UTF_8));
        byte[] clientDataHash = bytes(params.get(new UnsignedInteger(2)));
        List<byte[]> ids = new ArrayList<>();
        DataItem allow = params.get(new UnsignedInteger(3));
        if (allow instanceof Array && !((Array) allow).getDataItems().isEmpty()) {
            for (DataItem d : ((Array) allow).getDataItems()) {
                byte[] id = bytes(((co.nstant.in.cbor.model.Map) d).get(new UnicodeString("id")));
                if (find(id, rpIdHash) != null) {
                    ids.add(id);
                }
            }
        } else {
            for (java.util.Map.Entry<String, Credential> e : credentials.entrySet()) {
                if (e.getValue().user != null && Arrays.equals(e.getValue().rpIdHash, rpIdHash)) {
                    ids.add(unhex(e.getKey()));
                }
            }
        }
        if (ids.isEmpty()) {
            return new byte[]{0x2E};
        }
        DataItem options = params.get(new UnsignedInteger(5));
        boolean up = options == null || !SimpleValue.FALSE.equals(((co.nstant.in.cbor.model.Map) options).get(new UnicodeString("up")));
        DataItem pinAuth = params.get(new UnsignedInteger(6));
        if (pinAuth != null && !pinAuthValid(pinAuth, clientDataHash)) {
            return new byte[]{0x33};
        }
        pendingAssertions.clear();
        byte[] first = null;
        for (byte[] id : ids) {
            Credential credential = find(id, rpIdHash);
            byte[] authData = concat(rpIdHash, new byte[]{(byte) ((up ? 1 : 0) | (pinAuth != null ? 4 : 0))}, ByteBuffer.allocate(4).putInt(++counter).array());
            co.nstant.in.cbor.model.Map descriptor = new co.nstant.in.cbor.model.Map();
            descriptor.put(new UnicodeString("id"), new ByteString(id));
            descriptor.put(new UnicodeString("type"), new UnicodeString("public-key"));
            co.nstant.in.cbor.model.Map response = new co.nstant.in.cbor.model.Map();
            response.put(new UnsignedInteger(1), descriptor);
            response.put(new UnsignedInteger(2), new ByteString(authData));
            response.put(new UnsignedInteger(3), new ByteString(sign(credential.keyPair, authData, clientDataHash)));
            if (credential.user != null) {
                response.put(new UnsignedInteger(4), credential.user);
            }
            if (first == null && ids.size() > 1) {
                response.put(new UnsignedInteger(5), new UnsignedInteger(ids.size()));
            }
            if (first == null) {
                first = ok(response);
            } else {
                pendingAssertions.add(ok(response));
            }
        }
        return first;
    }

    /**
     * authenticatorClientPIN, protocol 1: getKeyAgreement (2) and getPINToken (5). The shared secret is
     * SHA-256 of the ECDH x coordinate; pinHashEnc and the PIN token go AES-256-CBC with a zero IV.
     */
    private byte[] clientPin(co.nstant.in.cbor.model.Map params) throws Exception {
        int subCommand = ((UnsignedInteger) params.get(new UnsignedInteger(2))).getValue().intValue();
        co.nstant.in.cbor.model.Map response = new co.nstant.in.cbor.model.Map();
        ECPublicKey own = (ECPublicKey) agreementKey.getPublic();
        if (subCommand == 2) {
            response.put(new UnsignedInteger(1), coseKey(own, -25));
            return ok(response);
        }
        if (subCommand != 5) {
            return new byte[]{0x3E};
        }
        if (pin == null) {
            return new byte[]{0x35};
        }
        if (pinRetries == 0) {
            return new byte[]{0x32};
        }
        co.nstant.in.cbor.model.Map platform = (co.nstant.in.cbor.model.Map) params.get(new UnsignedInteger(3));
        ECPoint point = new ECPoint(new BigInteger(1, bytes(platform.get(new NegativeInteger(-2)))),
                new BigInteger(1, bytes(platform.get(new NegativeInteger(-3)))));
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(agreementKey.getPrivate());
        agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, own.getParams())), true);
        byte[] sharedSecret = sha256(agreement.generateSecret());
        byte[] pinHash = aes(Cipher.DECRYPT_MODE, sharedSecret, bytes(params.get(new UnsignedInteger(6))));
        if (!MessageDigest.isEqual(pinHash, Arrays.copyOf(sha256(pin.getBytes(StandardCharsets.UTF_8)), 16))) {
            // A wrong PIN costs a retry and a new key agreement key.
            agreementKey = newKeyPair();
            return new byte[]{(byte) (--pinRetries == 0 ? 0x32 : 0x31)};
        }
        pinRetries = 8;
        pinToken = new byte[32];
        random.nextBytes(pinToken);
        response.put(new UnsignedInteger(2), new ByteString(aes(Cipher.ENCRYPT_MODE, sharedSecret, pinToken)));
        return ok(response);
    }

    /** pinAuth is the left 16 bytes of HMAC-SHA-256 over clientDataHash keyed with the PIN token. */
    private boolean pinAuthValid(DataItem pinAuth, byte[] clientDataHash) throws Exception {
        if (pinToken == null) {
            return false;
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(pinToken, "HmacSHA256"));
        return MessageDigest.isEqual(Arrays.copyOf(mac.doFinal(clientDataHash), 16), bytes(pinAuth));
    }

    /** U2F raw message (ISO 7816 APDU, short or extended): response data and status word. */
    public synchronized byte[] u2f(byte[] apdu) {
        if (apdu.length < 4) {
            return sw(0x6700);
        }
        byte[] data = apduData(apdu);
        try {
            switch (apdu[1]) {
                case 0x03:
                    return concat("U2F_V2".getBytes(StandardCharsets.US_ASCII), sw(0x9000));
                case 0x01: {
                    if (data.length != 64) {
                        return sw(0x6700);
                    }
                    byte[] challenge = Arrays.copyOfRange(data, 0, 32);
                    byte[] application = Arrays.copyOfRange(data, 32, 64);
                    Credential credential = new Credential();
                    credential.keyPair = newKeyPair();
                    credential.rpIdHash = application;
                    byte[] keyHandle = new byte[64];
                    random.nextBytes(keyHandle);
                    credentials.put(hex(keyHandle), credential);
                    byte[] pub = rawPoint((ECPublicKey) credential.keyPair.getPublic());
                    byte[] signature = sign(attestationKey, new byte[]{0}, application, challenge, keyHandle, pub);
                    return concat(new byte[]{0x05}, pub, new byte[]{(byte) keyHandle.length}, keyHandle, certificate,
                            signature, sw(0x9000));
                }
                case 0x02: {
                    if (data.length < 65 || data.length != 65 + (data[64] & 0xFF)) {
                        return sw(0x6700);
                    }
                    byte[] challenge = Arrays.copyOfRange(data, 0, 32);
                    byte[] application = Arrays.copyOfRange(data, 32, 64);
                    Credential credential = find(Arrays.copyOfRange(data, 65, data.length), application);
                    if (credential == null) {
                        return sw(0x6A80);
                    }
                    if (apdu[2] == 0x07) {
                        return sw(0x6985);
                    }
                    if (apdu[2] != 0x03) {
                        // A U2F 1.1 key knows no "don't enforce user presence" (0x08).
                        return sw(0x6B00);
                    }
                    byte[] signed = concat(new byte[]{0x01}, ByteBuffer.allocate(4).putInt(++counter).array());
                    return concat(signed, sign(credential.keyPair, application, signed, challenge), sw(0x9000));
                }
                default:
                    return sw(0x6D00);
            }
        } catch (Exception e) {
            return sw(0x6F00);
        }
    }

    // ---------------------------------------------------------------- USB HID (CTAPHID)

    /** One 64-byte output report in; the input reports of the answer out (none while a message is incomplete). */
    public synchronized List<byte[]> hidReport(byte[] report) {
        ByteBuffer in = ByteBuffer.wrap(report);
        int channel = in.getInt();
        int first = in.get() & 0xFF;
        if ((first & 0x80) != 0) {
            hidChannel = channel;
            hidCommand = first;
            hidLength = in.getShort() & 0xFFFF;
            hidMessage = new ByteArrayOutputStream();
            hidMessage.write(report, 7, Math.min(57, hidLength));
        } else if (hidMessage != null && channel == hidChannel) {
            hidMessage.write(report, 5, Math.min(59, hidLength - hidMessage.size()));
        } else {
            return hidFrames(channel, 0xBF, new byte[]{0x04});
        }
        if (hidMessage.size() < hidLength) {
            return new ArrayList<>();
        }
        byte[] body = hidMessage.toByteArray();
        hidMessage = null;
        if (hidCommand == 0x86) {
            int assigned = channel;
            if (channel == -1) {
                do {
                    assigned = random.nextInt();
                } while (assigned == -1 || assigned == 0);
            }
            channels.add(assigned);
            byte caps = (byte) (ctap2 ? 0x05 : 0x01);
            return hidFrames(channel, 0x86, concat(body, ByteBuffer.allocate(4).putInt(assigned).array(),
                    new byte[]{2, 1, 0, 0, caps}));
        }
        if (!channels.contains(channel)) {
            return hidFrames(channel, 0xBF, new byte[]{0x0B});
        }
        switch (hidCommand) {
            case 0x83:
                return hidFrames(channel, 0x83, u2f(body));
            case 0x90:
                return ctap2 ? hidFrames(channel, 0x90, ctap(body)) : hidFrames(channel, 0xBF, new byte[]{0x01});
            case 0x81:
                return hidFrames(channel, 0x81, body);
            case 0x88:
                return hidFrames(channel, 0x88, new byte[0]);
            default:
                return hidFrames(channel, 0xBF, new byte[]{0x01});
        }
    }

    private static List<byte[]> hidFrames(int channel, int command, byte[] body) {
        List<byte[]> frames = new ArrayList<>();
        ByteBuffer frame = ByteBuffer.allocate(64).putInt(channel).put((byte) command).putShort((short) body.length);
        int offset = Math.min(57, body.length);
        frame.put(body, 0, offset);
        frames.add(frame.array());
        for (int seq = 0; offset < body.length; seq++) {
            int n = Math.min(59, body.length - offset);
            frames.add(ByteBuffer.allocate(64).putInt(channel).put((byte) seq).put(body, offset, n).array());
            offset += n;
        }
        return frames;
    }

    // ---------------------------------------------------------------- NFC (ISO 7816 over ISO-DEP)

    /** One command APDU in, one response APDU out. */
    public synchronized byte[] apdu(byte[] command) {
        if (command.length < 4) {
            return sw(0x6700);
        }
        if (command[1] == (byte) 0xC0) {
            return nextChunk(apduRest);
        }
        if (command[1] == (byte) 0xA4) {
            byte[] aid = apduData(command);
            return Arrays.equals(aid, FIDO_AID)
                    ? concat("U2F_V2".getBytes(StandardCharsets.US_ASCII), sw(0x9000))
                    : sw(0x6A82);
        }
        byte[] part = apduData(command);
        apduChain.write(part, 0, part.length);
        if ((command[0] & 0x10) != 0) {
            return sw(0x9000);
        }
        byte[] data = apduChain.toByteArray();
        apduChain = new ByteArrayOutputStream();
        if ((command[0] & 0xFF) == 0x80 && command[1] == 0x10) {
            return ctap2 ? nextChunk(concat(ctap(data), sw(0x9000))) : sw(0x6D00);
        }
        if ((command[0] & 0xEF) == 0x00) {
            byte[] header = Arrays.copyOf(command, 4);
            header[0] = 0;
            byte[] out = u2f(concat(header, new byte[]{0, (byte) (data.length >> 8), (byte) data.length}, data));
            return nextChunk(out);
        }
        return sw(0x6E00);
    }

    /** Sends a response of up to 256 data bytes, keeping the rest for GET RESPONSE (61xx). */
    private byte[] nextChunk(byte[] response) {
        int data = response.length - 2;
        if (data <= 256) {
            apduRest = new byte[0];
            return response;
        }
        apduRest = Arrays.copyOfRange(response, 256, response.length);
        int left = apduRest.length - 2;
        return concat(Arrays.copyOf(response, 256), new byte[]{0x61, (byte) (left >= 256 ? 0 : left)});
    }

    private static byte[] apduData(byte[] apdu) {
        if (apdu.length > 7 && apdu[4] == 0) {
            int lc = ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
            return Arrays.copyOfRange(apdu, 7, Math.min(apdu.length, 7 + lc));
        }
        if (apdu.length > 5) {
            return Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + (apdu[4] & 0xFF)));
        }
        return new byte[0];
    }

    // ---------------------------------------------------------------- BLE (FIDO GATT)

    /** One control point write in; the status notifications of the answer out. */
    public synchronized List<byte[]> bleWrite(byte[] fragment) {
        if ((fragment[0] & 0x80) != 0) {
            bleCommand = fragment[0] & 0xFF;
            bleLength = ((fragment[1] & 0xFF) << 8) | (fragment[2] & 0xFF);
            bleMessage = new ByteArrayOutputStream();
            bleMessage.write(fragment, 3, fragment.length - 3);
        } else if (bleMessage != null) {
            bleMessage.write(fragment, 1, fragment.length - 1);
        }
        if (bleMessage == null || bleMessage.size() < bleLength) {
            return new ArrayList<>();
        }
        byte[] body = bleMessage.toByteArray();
        bleMessage = null;
        if (bleCommand == 0x81) {
            return bleFrames(0x81, body);
        }
        if (bleCommand != 0x83) {
            return bleFrames(0xBF, new byte[]{0x01});
        }
        return bleFrames(0x83, message(body));
    }

    private List<byte[]> bleFrames(int command, byte[] body) {
        List<byte[]> frames = new ArrayList<>();
        int offset = Math.min(controlPointLength - 3, body.length);
        frames.add(concat(new byte[]{(byte) command, (byte) (body.length >> 8), (byte) body.length},
                Arrays.copyOf(body, offset)));
        for (int seq = 0; offset < body.length; seq = (seq + 1) & 0x7F) {
            int n = Math.min(controlPointLength - 1, body.length - offset);
            frames.add(concat(new byte[]{(byte) seq}, Arrays.copyOfRange(body, offset, offset + n)));
            offset += n;
        }
        return frames;
    }

    // ---------------------------------------------------------------- helpers

    private Credential find(byte[] id, byte[] rpIdHash) {
        Credential credential = credentials.get(hex(id));
        return credential != null && Arrays.equals(credential.rpIdHash, rpIdHash) ? credential : null;
    }

    private static co.nstant.in.cbor.model.Map coseKey(ECPublicKey pub, int alg) {
        co.nstant.in.cbor.model.Map cose = new co.nstant.in.cbor.model.Map();
        cose.put(new UnsignedInteger(1), new UnsignedInteger(2));
        cose.put(new UnsignedInteger(3), new NegativeInteger(alg));
        cose.put(new NegativeInteger(-1), new UnsignedInteger(1));
        cose.put(new NegativeInteger(-2), new ByteString(fixed(pub.getW().getAffineX())));
        cose.put(new NegativeInteger(-3), new ByteString(fixed(pub.getW().getAffineY())));
        return cose;
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(data);
    }

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sign(KeyPair keyPair, byte[]... parts) throws Exception {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(keyPair.getPrivate());
        for (byte[] part : parts) {
            signature.update(part);
        }
        return signature.sign();
    }

    private static byte[] ok(DataItem item) throws Exception {
        return concat(new byte[]{0}, cbor(item));
    }

    private static byte[] cbor(DataItem item) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new CborEncoder(out).encode(item);
        return out.toByteArray();
    }

    private static byte[] bytes(DataItem item) {
        return ((ByteString) item).getBytes();
    }

    private static String text(DataItem item) {
        return ((UnicodeString) item).getString();
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private static byte[] fixed(BigInteger value) {
        byte[] raw = value.toByteArray();
        byte[] out = new byte[32];
        int n = Math.min(32, raw.length);
        System.arraycopy(raw, raw.length - n, out, 32 - n, n);
        return out;
    }

    private static byte[] rawPoint(ECPublicKey key) {
        return concat(new byte[]{0x04}, fixed(key.getW().getAffineX()), fixed(key.getW().getAffineY()));
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static byte[] unhex(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- attestation certificate (DER)

    private static byte[] selfSignedCertificate(KeyPair keyPair, String commonName) {
        try {
            byte[] ecdsaWithSha256 = der(0x30, der(0x06, new byte[]{0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x04, 0x03, 0x02}));
            byte[] name = der(0x30, der(0x31, der(0x30, concat(der(0x06, new byte[]{0x55, 0x04, 0x03}),
                    der(0x0C, commonName.getBytes(StandardCharsets.UTF_8))))));
            byte[] validity = der(0x30, concat(der(0x17, "200101000000Z".getBytes(StandardCharsets.US_ASCII)),
                    der(0x17, "491231235959Z".getBytes(StandardCharsets.US_ASCII))));
            byte[] tbs = der(0x30, concat(der(0xA0, der(0x02, new byte[]{2})), der(0x02, new byte[]{1}), ecdsaWithSha256,
                    name, validity, name, keyPair.getPublic().getEncoded()));
            byte[] signature = sign(keyPair, tbs);
            return der(0x30, concat(tbs, ecdsaWithSha256, der(0x03, concat(new byte[]{0}, signature))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] der(int tag, byte[] content) {
        int n = content.length;
        byte[] length = n < 0x80 ? new byte[]{(byte) n}
                : n < 0x100 ? new byte[]{(byte) 0x81, (byte) n} : new byte[]{(byte) 0x82, (byte) (n >> 8), (byte) n};
        return concat(new byte[]{(byte) tag}, length, content);
    }
}
