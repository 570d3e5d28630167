/*
 * Stand-in for the UAF authenticator trusted application in the secure element. It answers the
 * UAF authenticator commands GetInfo, Register, Sign and Deregister in the TLV format of
 * TLVCommandEncoder: one software EC P-256 key per registration, kept in memory under a random key
 * handle together with the key handle access token it was made for; assertions are signed with
 * SHA256withECDSA (surrogate attestation). Its AAID is the device property the ASM reads.
 */
package standin.tee;

import android.os.SystemProperties;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.dorrotro.android.fido.asm.implementation.authenticatorcore.TLVCommandEncoder.*;

public class UafTa {
    private static final short STATUS_OK = 0;
    private static final short STATUS_ACCESS_DENIED = 2;
    private static final short STATUS_CMD_NOT_SUPPORTED = 6;
    private static final short STATUS_ATTESTATION_NOT_SUPPORTED = 7;
    private static final short ALG_SECP256R1_ECDSA_SHA256_DER = 0x0002;
    private static final short KEY_ECC_X962_DER = 0x0101;

    private static class Registration {
        KeyPair keyPair;
        byte[] keyID;
        byte[] accessToken;
        String username;
        int signCounter;
    }

    private final Map<String, Registration> registrations = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int regCounter;

    public synchronized byte[] process(byte[] request) {
        ByteBuffer in = ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN);
        short cmd = in.getShort();
        byte[] body = Arrays.copyOfRange(request, 4, 4 + (in.getShort() & 0xFFFF));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            switch (cmd) {
                case TAG_UAFV1_GETINFO_CMD:
                    getInfo(out);
                    break;
                case TAG_UAFV1_REGISTER_CMD:
                    register(body, out);
                    break;
                case TAG_UAFV1_SIGN_CMD:
                    sign(body, out);
                    break;
                case TAG_UAFV1_DEREGISTER_CMD:
                    deregister(body, out);
                    break;
                default:
                    status(out, STATUS_CMD_NOT_SUPPORTED);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        putTlv(response, (short) (cmd + RESPONSE_OFFSET), out.toByteArray());
        return response.toByteArray();
    }

    private static void status(ByteArrayOutputStream out, short status) {
        putTlv(out, TAG_STATUS_CODE, le(2, status));
    }

    private static byte[] le(int size, long value) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    private static String aaid() {
        return SystemProperties.get("persist.vendor.sys.pay.fido", "").split(":")[0];
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** The values of all TLVs with this tag among the TLVs of data. */
    private static List<byte[]> all(byte[] data, short tag) {
        List<byte[]> values = new ArrayList<>();
        ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        while (in.remaining() >= 4) {
            short t = in.getShort();
            byte[] value = new byte[in.getShort() & 0xFFFF];
            in.get(value);
            if (t == tag) {
                values.add(value);
            }
        }
        return values;
    }

    private void getInfo(ByteArrayOutputStream out) {
        status(out, STATUS_OK);
        putTlv(out, TAG_API_VERSION, new byte[] {1});
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        putTlv(info, TAG_AUTHENTICATOR_INDEX, new byte[] {0});
        putTlv(info, TAG_AAID, aaid().getBytes());
        ByteBuffer metadata = ByteBuffer.allocate(15).order(ByteOrder.LITTLE_ENDIAN);
        metadata.putShort((short) TYPE_EXPECT_APPID).put((byte) 16).putInt(0x02) // fingerprint
                .putShort((short) 0x08).putShort((short) 0x04) // secure element, TEE matcher
                .putShort((short) 0x01).putShort(ALG_SECP256R1_ECDSA_SHA256_DER);
        putTlv(info, TAG_AUTHENTICATOR_METADATA, metadata.array());
        putTlv(info, TAG_TC_DISPLAY_CONTENT_TYPE, "text/plain".getBytes());
        putTlv(info, TAG_ASSERTION_SCHEME, "UAFV1TLV".getBytes());
        putTlv(info, TAG_ATTESTATION_TYPE, le(2, TAG_ATTESTATION_BASIC_SURROGATE));
        putTlv(out, TAG_AUTHENTICATOR_INFO, info.toByteArray());
    }

    private void register(byte[] body, ByteArrayOutputStream out) throws Exception {
        short attestationType = ByteBuffer.wrap(findTlv(body, TAG_ATTESTATION_TYPE)).order(ByteOrder.LITTLE_ENDIAN).getShort();
        if (attestationType != TAG_ATTESTATION_BASIC_SURROGATE) {
            status(out, STATUS_ATTESTATION_NOT_SUPPORTED);
            return;
        }
        Registration reg = new Registration();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        reg.keyPair = generator.generateKeyPair();
        reg.keyID = new byte[32];
        random.nextBytes(reg.keyID);
        reg.accessToken = findTlv(body, TAG_KEYHANDLE_ACCESS_TOKEN);
        reg.username = new String(findTlv(body, TAG_USERNAME));
        byte[] keyHandle = new byte[32];
        random.nextBytes(keyHandle);
        registrations.put(hex(keyHandle), reg);

        ByteArrayOutputStream krd = new ByteArrayOutputStream();
        putTlv(krd, TAG_AAID, aaid().getBytes());
        putTlv(krd, TAG_ASSERTION_INFO, ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) 1).put((byte) 1).putShort(ALG_SECP256R1_ECDSA_SHA256_DER)
                .putShort(KEY_ECC_X962_DER).array());
        putTlv(krd, TAG_FINAL_CHALLENGE_HASH, findTlv(body, TAG_FINAL_CHALLENGE_HASH));
        putTlv(krd, TAG_KEYID, reg.keyID);
        putTlv(krd, TAG_COUNTERS, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0).putInt(++regCounter).array());
        putTlv(krd, TAG_PUB_KEY, reg.keyPair.getPublic().getEncoded());
        ByteArrayOutputStream krdTlv = new ByteArrayOutputStream();
        putTlv(krdTlv, TAG_UAFV1_KRD, krd.toByteArray());

        ByteArrayOutputStream attestation = new ByteArrayOutputStream();
        putTlv(attestation, TAG_SIGNATURE, sign(reg, krdTlv.toByteArray()));
        ByteArrayOutputStream assertion = new ByteArrayOutputStream();
        assertion.write(krdTlv.toByteArray());
        putTlv(assertion, TAG_ATTESTATION_BASIC_SURROGATE, attestation.toByteArray());
        ByteArrayOutputStream regAssertion = new ByteArrayOutputStream();
        putTlv(regAssertion, TAG_UAFV1_REG_ASSERTION, assertion.toByteArray());

        status(out, STATUS_OK);
        putTlv(out, TAG_AUTHENTICATOR_ASSERTION, regAssertion.toByteArray());
        putTlv(out, TAG_KEYHANDLE, keyHandle);
    }

    private static byte[] sign(Registration reg, byte[] data) throws Exception {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(reg.keyPair.getPrivate());
        signature.update(data);
        return signature.sign();
    }

    /**
     * Key handles unknown here or made for another access token are left aside; with several
     * left, the user picks one by name first.
     */
    private void sign(byte[] body, ByteArrayOutputStream out) throws Exception {
        byte[] accessToken = findTlv(body, TAG_KEYHANDLE_ACCESS_TOKEN);
        List<byte[]> keyHandles = new ArrayList<>();
        for (byte[] keyHandle : all(body, TAG_KEYHANDLE)) {
            Registration reg = registrations.get(hex(keyHandle));
            if (reg != null && Arrays.equals(reg.accessToken, accessToken)) {
                keyHandles.add(keyHandle);
            }
        }
        if (keyHandles.isEmpty()) {
            status(out, STATUS_ACCESS_DENIED);
            return;
        }
        status(out, STATUS_OK);
        if (keyHandles.size() > 1) {
            for (byte[] keyHandle : keyHandles) {
                ByteArrayOutputStream entry = new ByteArrayOutputStream();
                putTlv(entry, TAG_USERNAME, registrations.get(hex(keyHandle)).username.getBytes());
                putTlv(entry, TAG_KEYHANDLE, keyHandle);
                putTlv(out, TAG_USERNAME_AND_KEYHANDLE, entry.toByteArray());
            }
            return;
        }
        Registration reg = registrations.get(hex(keyHandles.get(0)));
        byte[] transaction = findTlv(body, TAG_TRANSACTION_CONTENT);
        byte[] nonce = new byte[8];
        random.nextBytes(nonce);
        ByteArrayOutputStream signedData = new ByteArrayOutputStream();
        putTlv(signedData, TAG_AAID, aaid().getBytes());
        putTlv(signedData, TAG_ASSERTION_INFO, ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) 1).put((byte) (transaction == null ? 1 : 2))
                .putShort(ALG_SECP256R1_ECDSA_SHA256_DER).array());
        putTlv(signedData, TAG_AUTHENTICATOR_NONCE, nonce);
        putTlv(signedData, TAG_FINAL_CHALLENGE_HASH, findTlv(body, TAG_FINAL_CHALLENGE_HASH));
        putTlv(signedData, TAG_TRANSACTION_CONTENT_HASH,
                transaction == null ? new byte[0] : MessageDigest.getInstance("SHA-256").digest(transaction));
        putTlv(signedData, TAG_KEYID, reg.keyID);
        putTlv(signedData, TAG_COUNTERS, le(4, ++reg.signCounter));
        ByteArrayOutputStream signedTlv = new ByteArrayOutputStream();
        putTlv(signedTlv, TAG_UAFV1_SIGNED_DATA, signedData.toByteArray());

        ByteArrayOutputStream assertion = new ByteArrayOutputStream();
        assertion.write(signedTlv.toByteArray());
        putTlv(assertion, TAG_SIGNATURE, sign(reg, signedTlv.toByteArray()));
        ByteArrayOutputStream authAssertion = new ByteArrayOutputStream();
        putTlv(authAssertion, TAG_UAFV1_AUTH_ASSERTION, assertion.toByteArray());
        putTlv(out, TAG_AUTHENTICATOR_ASSERTION, authAssertion.toByteArray());
    }

    /** An empty key id removes every key of the access token. */
    private void deregister(byte[] body, ByteArrayOutputStream out) {
        byte[] accessToken = findTlv(body, TAG_KEYHANDLE_ACCESS_TOKEN);
        byte[] keyID = findTlv(body, TAG_KEYID);
        for (Iterator<Registration> it = registrations.values().iterator(); it.hasNext(); ) {
            Registration reg = it.next();
            if (Arrays.equals(reg.accessToken, accessToken) && (keyID.length == 0 || Arrays.equals(reg.keyID, keyID))) {
                it.remove();
            }
        }
        status(out, STATUS_OK);
    }
}
