package fido2;

import app.attest.AuthenticatorInfo2;
import app.attest.CborConverter;
import app.transport.Transport;
import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.NegativeInteger;
import co.nstant.in.cbor.model.Number;
import co.nstant.in.cbor.model.SimpleValue;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;
import fido.client.api.RequestSource;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A software CTAP2 authenticator for tests: getInfo, makeCredential (packed self attestation),
 * getAssertion / getNextAssertion and clientPIN (protocol 1), P-256 keys, CBOR by co.nstant.in.
 */
final class Ctap2Authenticator implements Transport {
    static final class Cred {
        byte[] id;
        KeyPair keys;
        String rpId;
        byte[] userId;
    }

    final String pin;
    final List<Cred> creds = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private KeyPair agreementKey;
    private byte[] pinToken;
    private List<Cred> pending;
    private byte[] pendingHash;
    private int next;

    Ctap2Authenticator(String pin) {
        this.pin = pin;
    }

    @Override
    public void setAuthenticatorInfo(AuthenticatorInfo2 info) {
    }

    @Override
    public void prepare() {
    }

    @Override
    public webauthn2.Transport[] getTransports() {
        return new webauthn2.Transport[]{webauthn2.Transport.USB};
    }

    @Override
    public boolean isUserIdDecode(RequestSource source, String rpId) {
        return false;
    }

    @Override
    public byte[] exec(byte cmd, CborConverter data) throws cbor.CborException {
        try {
            Map m = data == null ? null : (Map) CborDecoder.decode(data.toBytes()).get(0);
            switch (cmd) {
                case 4: return ok(new Map().put(uint(1), new Array().add(new UnicodeString("FIDO_2_0")))
                        .put(uint(3), new ByteString(new byte[16]))
                        .put(uint(4), new Map().put(text("rk"), SimpleValue.TRUE).put(text("up"), SimpleValue.TRUE)
                                .put(text("clientPin"), pin != null ? SimpleValue.TRUE : SimpleValue.FALSE))
                        .put(uint(6), new Array().add(uint(1))));
                case 1: return makeCredential(m);
                case 2: return getAssertion(m);
                case 8: return assertion(pending.get(++next), false);
                case 6: return clientPin(m);
                default: return new byte[]{1};
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private byte[] makeCredential(Map m) throws Exception {
        byte[] hash = bytes(m.get(uint(1)));
        if (pin != null && !Arrays.equals(bytes(m.get(uint(8))), pinAuth(hash))) {
            return new byte[]{0x33};
        }
        Cred cred = new Cred();
        cred.id = random(16);
        cred.rpId = ((UnicodeString) ((Map) m.get(uint(2))).get(text("id"))).getString();
        cred.userId = bytes(((Map) m.get(uint(3))).get(text("id")));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        cred.keys = generator.generateKeyPair();
        creds.add(cred);
        byte[] authData = concat(sha256(cred.rpId.getBytes()), new byte[]{(byte) (pin != null ? 0x45 : 0x41)},
                new byte[4], new byte[16], ByteBuffer.allocate(2).putShort((short) cred.id.length).array(),
                cred.id, encode(cose(cred.keys.getPublic(), -7)));
        Map attStmt = new Map().put(text("alg"), new NegativeInteger(-7))
                .put(text("sig"), new ByteString(sign(cred, concat(authData, hash))));
        return ok(new Map().put(uint(1), text("packed")).put(uint(2), new ByteString(authData)).put(uint(3), attStmt));
    }

    private byte[] getAssertion(Map m) throws Exception {
        String rpId = ((UnicodeString) m.get(uint(1))).getString();
        pendingHash = bytes(m.get(uint(2)));
        if (pin != null && !Arrays.equals(bytes(m.get(uint(6))), pinAuth(pendingHash))) {
            return new byte[]{0x33};
        }
        List<byte[]> allowed = new ArrayList<>();
        if (m.get(uint(3)) != null) {
            for (DataItem item : ((Array) m.get(uint(3))).getDataItems()) {
                allowed.add(bytes(((Map) item).get(text("id"))));
            }
        }
        pending = new ArrayList<>();
        for (Cred cred : creds) {
            if (cred.rpId.equals(rpId) && (allowed.isEmpty() || allowed.stream().anyMatch(id -> Arrays.equals(id, cred.id)))) {
                pending.add(cred);
            }
        }
        if (pending.isEmpty()) {
            return new byte[]{0x2E};
        }
        next = 0;
        return assertion(pending.get(0), true);
    }

    private byte[] assertion(Cred cred, boolean first) throws Exception {
        byte[] authData = concat(sha256(cred.rpId.getBytes()), new byte[]{0x05}, new byte[]{0, 0, 0, 1});
        Map reply = new Map().put(uint(1), new Map().put(text("id"), new ByteString(cred.id)).put(text("type"), text("public-key")))
                .put(uint(2), new ByteString(authData))
                .put(uint(3), new ByteString(sign(cred, concat(authData, pendingHash))))
                .put(uint(4), new Map().put(text("id"), new ByteString(cred.userId)));
        if (first && pending.size() > 1) {
            reply.put(uint(5), uint(pending.size()));
        }
        return ok(reply);
    }

    private byte[] clientPin(Map m) throws Exception {
        int sub = ((Number) m.get(uint(2))).getValue().intValue();
        if (sub == 2) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            agreementKey = generator.generateKeyPair();
            return ok(new Map().put(uint(1), cose(agreementKey.getPublic(), -25)));
        }
        Map platform = (Map) m.get(uint(3));
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(agreementKey.getPrivate());
        agreement.doPhase(publicKey(bytes(platform.get(new NegativeInteger(-2))), bytes(platform.get(new NegativeInteger(-3)))), true);
        byte[] shared = sha256(agreement.generateSecret());
        byte[] pinHash = aes(Cipher.DECRYPT_MODE, shared, bytes(m.get(uint(6))));
        if (!Arrays.equals(pinHash, Arrays.copyOf(sha256(pin.getBytes()), 16))) {
            return new byte[]{0x31};
        }
        pinToken = random(16);
        return ok(new Map().put(uint(2), new ByteString(aes(Cipher.ENCRYPT_MODE, shared, pinToken))));
    }

    static PublicKey publicKey(byte[] x, byte[] y) throws Exception {
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        ECPoint point = new ECPoint(new BigInteger(1, x), new BigInteger(1, y));
        return KeyFactory.getInstance("EC").generatePublic(
                new ECPublicKeySpec(point, parameters.getParameterSpec(ECParameterSpec.class)));
    }

    private byte[] pinAuth(byte[] hash) throws Exception {
        if (pinToken == null) {
            return null;
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(pinToken, "HmacSHA256"));
        return Arrays.copyOf(mac.doFinal(hash), 16);
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(data);
    }

    private static Map cose(PublicKey key, int alg) {
        ECPoint w = ((ECPublicKey) key).getW();
        return new Map().put(uint(1), uint(2)).put(uint(3), new NegativeInteger(alg)).put(new NegativeInteger(-1), uint(1))
                .put(new NegativeInteger(-2), new ByteString(unsigned(w.getAffineX())))
                .put(new NegativeInteger(-3), new ByteString(unsigned(w.getAffineY())));
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] raw = value.toByteArray();
        byte[] out = new byte[32];
        int n = Math.min(raw.length, 32);
        System.arraycopy(raw, raw.length - n, out, 32 - n, n);
        return out;
    }

    private static byte[] sign(Cred cred, byte[] data) throws Exception {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(cred.keys.getPrivate());
        signature.update(data);
        return signature.sign();
    }

    static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private byte[] random(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }

    private static byte[] ok(DataItem item) throws Exception {
        return concat(new byte[]{0}, encode(item));
    }

    private static byte[] encode(DataItem item) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new CborEncoder(out).encode(item);
        return out.toByteArray();
    }

    private static byte[] bytes(DataItem item) {
        return item == null ? null : ((ByteString) item).getBytes();
    }

    private static UnsignedInteger uint(int value) {
        return new UnsignedInteger(value);
    }

    private static UnicodeString text(String value) {
        return new UnicodeString(value);
    }
}
